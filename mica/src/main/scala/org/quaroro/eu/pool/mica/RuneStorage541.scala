/*
 * Keeps a per-world map from long keys to runes, plus four int tables under the same keys, as a
 * Cardinal Components component registered under mica:runes541. readData may first clear all five
 * maps, then loads rune entries only when the stored "c" value equals the companion's shift.
 * writeData groups keys by rune into a palette and writes one numbered group of fields per rune.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.quaroro.eu.pool.mica.Duck.*

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{
    Long2ObjectMap,
    Long2IntMap,
    Long2IntOpenHashMap
}

private[mica] case class RuneStorage541(val world: World, val contents: Long2ObjectMap[Rune] = mkMap(), val heap0: Long2IntMap = new Long2IntOpenHashMap(), val heap1: Long2IntMap = new Long2IntOpenHashMap(), val heap2: Long2IntMap = new Long2IntOpenHashMap(), val heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage:
    // Lookups of absent keys return EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage541

    override given ComponentKey[Concrete] = RuneStorage541.key

    override def readData(c: ReadView): Unit =
        // The flag stored under "m" defaults to true, so data without it always replaces the
        // current state.
        if (c.method_71433("m", true))
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        // A stable-identifier pattern compares with equality, so any other count, including the
        // default -1, loads nothing.
        c.method_71425("c", -1) match
            case RuneStorage541.shift =>
                (0L until RuneStorage541.shift).map: i =>
                    val k = c.method_71425("k" + i, 0L)
                    val v = c.method_71424("v" + i, 0)
                    // The name is looked up under "p" plus the read value v, not the loop index.
                    val p = c.method_71428("p" + v, emptyRuneKey.toString)
                    (i, k, v, p)
                .foreach: (i, k, v, p) =>
                    val t = Identifier.method_12829(p)
                    // Wrapping the parse result in Option skips entries whose parse yields null.
                    Option(t).foreach: r =>
                        contents(k) = Rune.byHavingRegistry.method_63535(r)
            case _ => ()

    override def writeData(c: WriteView): Unit =
        // For example, {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}; empty runes get no palette
        // slot.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        palette.foreach: (k, v) =>
            val ns = Rune.byHavingRegistry.registryFor.method_10221(k)
            c.method_71469("541" + i, ns.method_12836)
            c.method_71469("p" + i, ns.method_12832)
            // Each key is split by unpackLong into two parts, which are written as two parallel
            // int arrays.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            val (p1, p2) = v.map: k =>
                    (
                        (heap0(k), heap1(k)),
                        (heap2(k), heap3(k))
                    )
                .unzip
            // Each "x" array lines up with the key arrays of the same index.
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // Missing heap entries are written as 0
            c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
            i += 1

private[mica] object RuneStorage541:
    /**
     * The same value is both the expected "c" value and the number of entries read.
     */
    val shift = RuneShift(541)
    given key: ComponentKey[RuneStorage541] =
        // Within a `given` so it is initialized lazily
        ComponentRegistry.getOrCreate(
          Identifier.method_60655("mica", "runes541"),
          classOf[RuneStorage541]
        )
