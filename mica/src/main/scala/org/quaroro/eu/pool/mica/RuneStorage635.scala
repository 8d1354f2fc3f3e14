/*
 * Stores runes under long keys alongside four long-to-int maps, as a Cardinal Components component
 * saved and loaded through Minecraft read and write views. Saving groups keys by rune into a
 * palette and writes each entry's rune id, split keys and heap values under index-suffixed names.
 * Loading may first clear everything, then restores runes only when the stored version equals the
 * shift.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.registry.MutableRegistry
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage635(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
    override type Concrete = RuneStorage635

    // An absent key then reads as EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit =
        // The flag defaults to true, so a view lacking "m" also resets all four heaps.
        c.method_71433("m", true) && { // if "m" is true,
            contents.clear() // contents should be cleared
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
            true
        }

        // Any other version, including -1 when "c" is absent, loads nothing.
        c.method_71425("c", -1) match // version
            case RuneStorage635.shift => // current version
                val loaded = (0L until RuneStorage635.shift).map { i =>
                    val k = c.method_71425(s"k$i", 0)
                    val v = c.method_71424(s"v$i", 0)
                    val p = c.method_71428(s"p$v", emptyRuneKey.toString)
                    (i, k, v, p)
                }

                loaded.foreach { (_, k, _, p) =>
                    // Option drops a null parse result, so an unparsable id leaves that key
                    // unchanged.
                    Option(Identifier.method_12829(p))
                        .foreach(r => contents.update(k, summon[MutableRegistry[Rune]].method_63535(r)))
                }
            case _ => ()

    override def writeData(c: WriteView): Unit = {
        // Inverts the map into rune to keys: keys 1 and 7 holding one rune become a single entry,
        // and EmptyRune entries are not saved.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i       = 0
        // Entries are numbered densely from 0 in the palette's iteration order.
        palette.foreach { (k, v) =>
            val ns = registryFor[Rune].method_10221(k)
            c.method_71469(s"635$i", ns.method_12836)
            c.method_71469(s"p$i", ns.method_12832)
            val (h, l)      = v.map(unpackLong).unzip
            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", l.toArray)
            // Heap values follow v's order, so slot j of each x array belongs to the entry's j-th
            // key.
            val (p1, p2)    = v
              .map(i => ((heap0(i), heap1(i)), (heap2(i), heap3(i))))
              .unzip
            val (x0s, x1s)  = p1.unzip
            val (x2s, x3s)  = p2.unzip
            c.method_71473(s"x$i" + "0", x0s.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x$i" + "1", x1s.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x$i" + "2", x2s.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x$i" + "3", x3s.toArray.map(_.asInstanceOf[Int]))

            i += 1
        }
    }

    override given ComponentKey[Concrete] = RuneStorage635.key

private[mica] object RuneStorage635:
    val shift: RuneShift.RuneShift = RuneShift(635)
    /**
     * getOrCreate returns the same key for "mica:runes635" on repeated calls.
     */
    given key: ComponentKey[RuneStorage635] =
        ComponentRegistry.getOrCreate(
          Identifier.method_60655("mica", "runes635"),
          classOf[RuneStorage635]
        )
