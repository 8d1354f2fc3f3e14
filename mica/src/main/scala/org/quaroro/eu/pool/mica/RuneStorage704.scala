/*
 * Stores runes keyed by longs for a world, alongside four long-to-int maps, and serialises them as
 * a component. readData may first clear every map, accepts data only when its "c" value equals the
 * companion's shift, then fills contents over a fixed index range. writeData groups the keys by
 * rune and writes one numbered block of entries per rune.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions._

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.class_2960
import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2ObjectMap}

private[mica] case class RuneStorage704(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0 : Long2IntMap = new Long2IntOpenHashMap(),
    heap1 : Long2IntMap = new Long2IntOpenHashMap(),
    heap2 : Long2IntMap = new Long2IntOpenHashMap(),
    heap3 : Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

    override type Concrete = RuneStorage704

    // A lookup of an absent key returns EmptyRune, and writeData drops the EmptyRune group, so
    // such keys are never written.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit = {
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()

        // any stored shift other than this storage's own is rejected
        c.method_71425("c", -1) match {
            // A missing "c" reads as -1 and is rejected too.
            case RuneStorage704.shift => {}
            case _ => return
        }

        for
            // The loop always runs for indices 0 to 703, the shift value, however many entries
            // were written.
            i <- (0L until RuneStorage704.shift)
            k = c.method_71425(s"k$i", 0)
            v = c.method_71424(s"v$i", 0)
            // The "p" key is built from the value read at v, not from the index i.
            p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do
            val t = class_2960.method_12829(p)
            // Entries whose identifier result is null are skipped and leave contents unchanged.
            if t != null then
                contents(k) = byHavingRegistry[Rune].method_63535(t)

        return
    }

    override def writeData(c: WriteView): Unit = {
        // Groups keys by rune, so {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune

        var i = 0

        palette foreach {(k, v) => {
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)

            c.method_71469(s"${RuneStorage704.shift}$i", ns.method_12836())
            c.method_71469(s"p${i}", ns.method_12832())

            // Each key is split by unpackLong into a pair, and each half goes to its own array.
            val (h, l) = v.map(unpackLong(_)).unzip
            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", l.toArray)

            // Keys missing from a heap map read as fastutil's default of 0, so all four arrays
            // stay parallel to h and d.
            val (p1, p2) = v.map { x =>
                ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
            }.unzip

            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            c.method_71473(s"x$i" + "0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x$i" + "1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x$i" + "2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x$i" + "3", x3.toArray.map(_.asInstanceOf[Int]))

            i += 1
        }}
    }

    final override given ComponentKey[Concrete] = RuneStorage704.key

private[mica] object RuneStorage704:
    val shift: RuneShift.RuneShift = 704

    given key: ComponentKey[RuneStorage704] =
        ComponentRegistry.getOrCreate(
            class_2960.method_60655("mica", "runes704"),
            classOf[RuneStorage704])
