/*
 * Keeps a map from long keys to runes for one world, alongside four long-to-int tables, and moves
 * them to and from saved data. readData can first wipe all five maps, then reads 141 indexed
 * entries into contents, but only when the stored "c" value equals the companion's shift.
 * writeData groups the non-empty runes and writes, for each rune index, its registry id, its split
 * keys and the four table values for each key. The companion key registers this class under the
 * "mica:runes141" id.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

private[mica] case class RuneStorage141(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

    // Looking up a missing key yields EmptyRune rather than null.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage141
    override final given ComponentKey[Concrete] = RuneStorage141.key

    override def readData(c: class_11368): Unit =
        // "m" defaults to true, so data without it replaces the current maps instead of merging
        // into them.
        if (c.method_71433("m", true))
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()

        // Any other "c" value, including the -1 default when it is absent, skips loading entirely.
        c.method_71425("c", -1L) match
            case RuneStorage141.shift =>
                (0L until RuneStorage141.shift).map { i =>
                    val k = c.method_71425(s"k$i", 0L)
                    val v = c.method_71424(s"v$i", 0)
                    val p = c.method_71428(s"p$v", emptyRuneKey.toString)
                    (i, k, v, p)
                }.foreach { (i, k, v, p) =>
                    // If parsing gives null, Option drops it and leaves that key unset.
                    Option(class_2960.method_12829(p)).foreach { r =>
                        contents(k) = summon[class_2385[Rune]].method_63535(r)
                    }
                }
            case _ => ()

    override def writeData(c: class_11372): Unit =
        // Positions grouped by rune, without the empty rune
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        // i counts runes, not keys, so each suffix names one rune's whole group.
        var i = 0
        palette.foreach { (k, v) =>
            val ns = registryFor[Rune].method_10221(k)
            c.method_71469(s"141$i", ns.method_12836)
            c.method_71469(s"p$i", ns.method_12832)
            // unpackLong splits each key into two parts, written as parallel arrays in the same
            // order as v.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", l.toArray)
            // A key missing from a heap map reads as that map's default return value, which is 0
            // unless changed.
            val (p1, p2) = v.map { k => ((heap0(k), heap1(k)), (heap2(k), heap3(k))) }.unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
            i += 1
        }

private[mica] object RuneStorage141:
    val shift: RuneShift.RuneShift = 141

    final given key: ComponentKey[RuneStorage141] =
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes141"), classOf[RuneStorage141])
