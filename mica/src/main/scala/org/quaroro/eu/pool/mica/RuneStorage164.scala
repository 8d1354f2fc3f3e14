/*
 * Holds a world's runes keyed by long positions, with four parallel int maps of extra per-key
 * values, and persists them as a Cardinal Components component. readData loads entries only when
 * the stored shift matches; writeData groups keys by rune into numbered palette entries, each with
 * its key halves and heap values as parallel arrays. The companion registers the component key
 * that the instance hands back to its base class.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import net.minecraft.`registry`.Registry
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage164(world: World,
                                  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                  heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                  heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                  heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                  heap3: Long2IntMap = new Long2IntOpenHashMap())
extends AbstractRuneStorage:

    override type Concrete = RuneStorage164

    locally:
        // Missing keys then read as EmptyRune instead of null.
        contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit =
        // The flag defaults to true, so absent data clears all five maps; with false, loaded
        // entries merge into the existing contents.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()

        // only data stored with shift 164 is accepted
        c.method_71425("c", -1L) match
            // Any other stored value, including the -1 default, loads nothing.
            case RuneStorage164.shift =>
                for
                    (i, k, v, p) <- (0L until RuneStorage164.shift).map: i =>
                        val k = c.method_71425("k" + i, 0L)
                        val v = c.method_71424("v" + i, 0)
                        val p = c.method_71428("p" + v, emptyRuneKey.toString)
                        (i, k, v, p)
                    // Entries whose identifier string parses to null are skipped.
                    t <- Option(Identifier.method_12829(p))
                do
                    contents(k) = summon[Registry[Rune]].method_63535(t)
            case _ => ()
        end match

    override def writeData(c: WriteView): Unit =
        // Inverts contents into rune to keys, so {1->A, 2->A, 3->B} gives A->[1,2] and B->[3];
        // empty slots are never written.
        val palette = (contents.groupMap {_._2} {_._1}) - EmptyRune
        var i = 0
        for (k, v) <- palette do
            val ns = registryFor[Rune].method_10221(k)
            c.method_71469("164" + i, ns.method_12836)
            c.method_71469("p" + i, ns.method_12832)
            // Each key splits into a pair, stored as parallel arrays h and d in palette order.
            val (h, l) = v.map {unpackLong}.unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            // missing heap entries are written as 0
            val (p1, p2) = v.map {x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))}.unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // Keys concatenate index and lane, e.g. i=2 gives "x20" to "x23".
            c.method_71473("x" + i + 0, x0.toArray.map {_.asInstanceOf[Int]})
            c.method_71473("x" + i + 1, x1.toArray.map {_.asInstanceOf[Int]})
            c.method_71473("x" + i + 2, x2.toArray.map {_.asInstanceOf[Int]})
            c.method_71473("x" + i + 3, x3.toArray.map {_.asInstanceOf[Int]})
            i += 1

    final override given ComponentKey[Concrete] = RuneStorage164.key

private[mica] object RuneStorage164:
    val shift: RuneShift.RuneShift = RuneShift(164)

    final given key: ComponentKey[RuneStorage164] =
        // Reuses the key if the id is already registered.
        ComponentRegistry `getOrCreate` (
            Identifier `method_60655` ("mica", "runes164"),
            classOf[RuneStorage164],
        )
