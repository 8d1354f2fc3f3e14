/*
 * Keeps a per-world map from long keys to runes, plus four parallel long-to-int maps, and moves it
 * to and from a serialized view. readData may first clear every map. It then loads a fixed number
 * of key/id entries only when the stored count equals the shift value. writeData groups keys by
 * rune and skips empty runes. For each rune it writes the id, the split keys and the heap values
 * as index-aligned arrays.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.class_1937
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372

import RuneShift.given
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage85(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
    override type Concrete = RuneStorage85

    // An absent key reads as EmptyRune rather than null.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: class_11368) =
        // Clearing runs when the flag is true or missing; with false, loaded entries are merged
        // over the current ones.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()

        // Any other count, including the default of -1, loads nothing.
        c.method_71425("c", -1) match
        case RuneStorage85.shift => for {
            i <- 0L until RuneStorage85.shift
            k = c.method_71425("k" + i, 0)
            v = c.method_71424("v" + i, 0)
            p = c.method_71428("p" + v, emptyRuneKey.toString())
        } do
            // An id that fails to parse comes back null and is skipped, so that key stays empty.
            val t = class_2960.method_12829(p)
            if t != null then contents(k) = byHavingRegistry[Rune].method_63535(t)
        case _ => ()

    // One palette entry per rune: its id, packed positions and heap values
    override def writeData(c: class_11372) =
        // Inverts contents into rune to list of keys; e.g. {1->A, 2->A, 3->EmptyRune} gives
        // {A->[1,2]}.
        val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)
        var i = 0
        for (k, v) <- palette do
            val ns = byHavingRegistry[Rune].registryFor.method_10221(k)
            c.method_71469("85" + i, ns.method_12836())
            c.method_71469("p" + i, ns.method_12832())
            // Each key is split into two parts stored as parallel arrays, so entry j of h and d
            // together describe one key.
            val (h, l) = v.map(unpackLong(_)).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            // Heap values follow the same key order, keeping index j aligned across all six arrays
            // for this rune.
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // Null heap values are written as 0.
            c.method_71473("x" + i + "0", x0.map(x => if x == null then 0 else x.intValue).toArray)
            c.method_71473("x" + i + "1", x1.map(x => if x == null then 0 else x.intValue).toArray)
            c.method_71473("x" + i + "2", x2.map(x => if x == null then 0 else x.intValue).toArray)
            c.method_71473("x" + i + "3", x3.map(x => if x == null then 0 else x.intValue).toArray)
            i += 1

    final override given ComponentKey[Concrete] = RuneStorage85.key

end RuneStorage85

private[mica] object RuneStorage85:
    val shift: RuneShift.RuneShift = RuneShift(85)

    /**
     * Ties this class to the component registered under the id mica:runes85.
     */
    final given key: ComponentKey[RuneStorage85] =
        ComponentRegistry.getOrCreate(
            class_2960.method_60655("mica", "runes85"),
            classOf[RuneStorage85]
        )
end RuneStorage85
