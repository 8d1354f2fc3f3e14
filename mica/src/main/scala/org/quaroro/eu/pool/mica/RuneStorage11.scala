/*
 * Keeps one world's runes as a map from long positions to Rune, alongside four long-to-int heap
 * maps, and registers that state under the "mica"/"runes11" component key. readData may first
 * clear all five maps, then acts only when the stored "c" value equals the shift of 11, reading
 * eleven indexed entries into contents. writeData groups positions by rune and writes, per rune,
 * its identifier parts, the halves from unpackLong, and four heap arrays aligned with those
 * positions.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.world.World
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.util.Identifier

import RuneShift.RuneShift

private[mica] object RuneStorage11:
    /**
     * The value 11 is both the tag readData requires under "c" and the number of indexed entries
     * it reads.
     */
    val shift: RuneShift = 11

    given key: ComponentKey[RuneStorage11] =
        ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes11"), classOf[RuneStorage11])

private[mica] case class RuneStorage11(
    world: World,
    override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    override val heap0: Long2IntMap = Long2IntOpenHashMap(),
    override val heap1: Long2IntMap = Long2IntOpenHashMap(),
    override val heap2: Long2IntMap = Long2IntOpenHashMap(),
    override val heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
    type Concrete = RuneStorage11

    override given ComponentKey[Concrete] =
        RuneStorage11.key

    // Absent positions return EmptyRune instead of null, and writeData drops that rune from its
    // palette.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit =
        // With the default of true for "m", all five maps are cleared before loading, so stale
        // entries are not kept.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()

        // Any other "c" value, including the -1 default, leaves the maps as they are.
        c.method_71425("c", -1L) match
            case RuneStorage11.shift =>
                (0L until RuneStorage11.shift).map: i =>
                    val k = c.method_71425("k" + i, 0L)
                    val v = c.method_71424("v" + i, 0)
                    val p = c.method_71428("p" + v, emptyRuneKey.toString)
                    (i, k, v, p)
                .foreach: (i, k, v, p) =>
                    // Ids for which method_12829 gives null become None and are skipped.
                    Option(Identifier.method_12829(p)).foreach: p =>
                        contents(k) = byHavingRegistry.method_63535(p)
            case _ => ()

    override def writeData(c: WriteView): Unit =
        // positions grouped by the rune placed there, without empty runes
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        // For example, the second rune gets suffix 1, writing "p1" and "x10" to "x13".
        var i = 0
        palette.foreach: (k, v) =>
            val ns = registryFor(using byHavingRegistry).method_10221(k)
            c.method_71469("11" + i, ns.method_12836)
            c.method_71469("p" + i, ns.method_12832)
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            // Heaps are read in the order of v, so index j in each x array matches the j-th
            // position in "h" and "d".
            val (p1, p2) =
                v.map: v =>
                    ((heap0(v), heap1(v)), (heap2(v), heap3(v)))
                .unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // missing heap entries are written as 0
            c.method_71473("x" + i + 0, x0.toArray.map(x => if x == null then 0 else x))
            c.method_71473("x" + i + 1, x1.toArray.map(x => if x == null then 0 else x))
            c.method_71473("x" + i + 2, x2.toArray.map(x => if x == null then 0 else x))
            c.method_71473("x" + i + 3, x3.toArray.map(x => if x == null then 0 else x))
            i += 1
