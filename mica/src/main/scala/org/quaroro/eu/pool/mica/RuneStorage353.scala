/*
 * Stores a per-world component mapping packed long positions to Rune values, plus four parallel
 * int maps (heap0 to heap3) keyed by the same positions. readData rebuilds the rune map from
 * numbered key/value entries, and writeData saves a palette: one numbered entry per distinct
 * non-empty rune, holding its identifier, its positions and their four heap values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

/**
 * Holds the component key, registered lazily under mica:runes353, and the shift constant that
 * readData expects to find in the "c" entry.
 */
private[mica] object RuneStorage353:
    final lazy given key: ComponentKey[RuneStorage353] =
        ComponentRegistry.getOrCreate(
            Identifier.method_60655 ("mica", "runes353"),
            classOf[RuneStorage353],
        )
    val shift: RuneShift.RuneShift = RuneShift(353)

private[mica] case class RuneStorage353(
    world: World,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    val heap0: Long2IntMap = Long2IntOpenHashMap(),
    val heap1: Long2IntMap = Long2IntOpenHashMap(),
    val heap2: Long2IntMap = Long2IntOpenHashMap(),
    val heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

    override type Concrete = RuneStorage353

    // Absent positions then read as EmptyRune instead of null, which is why writeData subtracts
    // EmptyRune from the palette.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit =
        // The "m" flag defaults to true, so data without it replaces all five maps; an explicit
        // false merges the loaded entries into the current state.
        if c.method_71433("m", true) then {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }
        // Entries load only when "c" matches shift; the default -1, or any other value, leaves the
        // maps unchanged apart from any clearing above.
        c.method_71425("c", -1L) match
            case RuneStorage353.shift =>
                for (i, k, v, p) <- 0L
                        .until(RuneStorage353.shift)
                        .map(i =>
                            val k = c.method_71425("k" + i, 0L)
                            val v = c.method_71424("v" + i, 0)
                            val p = c.method_71428("p" + v, emptyRuneKey.toString)
                            (i, k, v, p)
                        ) do
                    // A string that fails to parse as an Identifier becomes None, and that entry
                    // is skipped.
                    Option(Identifier method_12829 p).foreach { r =>
                        contents.update(k, byHavingRegistry[Rune].method_63535(r))
                    }
            case _ => ()

    override def writeData(c: WriteView): Unit =
        // Each non-empty rune mapped to the packed positions holding it
        val palette: Map[Rune, scala.collection.mutable.Iterable[java.lang.Long]] =
            // Example: contents {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}.
            contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        for (k, v) <- palette do
            val ns = registryFor[Rune].method_10221(k)
            c.method_71469("353" + i, ns.method_12836)
            c.method_71469("p" + i, ns.method_12832)
            // Each packed position is split into two halves, stored as the parallel arrays "h" and
            // "d".
            val (h, l) = v.map(unpackLong(_)).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            // Builds four arrays in the same order as "h" and "d"; a position missing from a heap
            // map yields that map's default return value.
            val (x0, x1, x2, x3) = v
                .map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k))))
                .unzip match
                case (p1, p2) =>
                    val (x0, x1) = p1.unzip
                    val (x2, x3) = p2.unzip
                    (x0, x1, x2, x3)
            c.method_71473("x" + i + "0", x0.toArray.map(x => x.asInstanceOf[Int]))
            c.method_71473("x" + i + "1", x1.toArray.map(x => x.asInstanceOf[Int]))
            c.method_71473("x" + i + "2", x2.toArray.map(x => x.asInstanceOf[Int]))
            c.method_71473("x" + i + "3", x3.toArray.map(x => x.asInstanceOf[Int]))
            i += 1

    final override lazy given ComponentKey[Concrete] = RuneStorage353.key
