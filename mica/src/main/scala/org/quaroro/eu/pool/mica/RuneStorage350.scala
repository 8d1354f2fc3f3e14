/*
 * Holds a per-world map from long keys to Rune values, plus four int maps that share those keys,
 * as a component found through a ComponentKey. readData can clear all five maps and then fills
 * contents from numbered entries in a ReadView. writeData groups keys by rune and writes one
 * numbered set of arrays per rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage350(world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()) extends AbstractRuneStorage {
    // Lookups of absent keys return EmptyRune, so unset slots read as empty without null checks.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage350
    override given ComponentKey[Concrete] = RuneStorage350.key

    override def readData(c: ReadView): Unit = {
        // All five maps are cleared together, so a cleared storage never keeps heap values for
        // keys that contents no longer has.
        if (c.method_71433("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }

        // Only the 350-entry layout is accepted
        c.method_71425("c", -1L) match {
            // Matches only when the stored "c" value equals shift (350); any other value,
            // including the -1 default, leaves the maps untouched.
            case RuneStorage350.shift =>
                for {
                    i <- 0L until RuneStorage350.shift
                    k = c.method_71425(s"k$i", 0)
                    v = c.method_71424(s"v$i", 0)
                    p = c.method_71428(s"p$v", emptyRuneKey.toString)
                    // Option turns a null identifier into None, so that index is skipped instead
                    // of being stored.
                    r <- Option(Identifier.method_12829(p))
                } contents(k) = byHavingRegistry[Rune].method_63535(r)
            case _ => ()
        }
    }

    override def writeData(c: WriteView): Unit = {
        // Grouping by rune gives one palette entry per distinct rune; removing EmptyRune keeps
        // empty slots out of the output.
        val palette: Map[Rune, scala.collection.mutable.Iterable[java.lang.Long]] = contents
            .groupMap(_._2)(_._1) - EmptyRune

        var i = 0
        for ((k, v) <- palette) {
            val ns = registryFor[Rune].method_10221(k)

            c.method_71469("350" + i, ns.method_12836())
            c.method_71469("p" + i, ns.method_12832())

            // unpackLong splits each key into two values, written as two parallel arrays in the
            // same order as v.
            val (h, l) = v
                .map(unpackLong(_))
                .unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)

            // Heap values follow the same key order, so index j of every array describes the same
            // key.
            val (p1, p2) = v
                .map { x =>
                ((heap0(x), heap1(x)),
                    (heap2(x), heap3(x)))
            }
                .unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            c.method_71473(s"x$i" + 0, x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x$i" + 1, x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x$i" + 2, x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x$i" + 3, x3.toArray.map(_.asInstanceOf[Int]))
            i += 1
        }
    }
}

private[mica] object RuneStorage350 {
    /**
     * Used both as the accepted "c" value and as the number of indices readData reads.
     */
    val shift: RuneShift = 350

    given key: ComponentKey[RuneStorage350] =
        ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes350"), classOf[RuneStorage350])
}
