/*
 * Keeps a per-world map from packed long positions to runes, plus four int maps keyed by the same
 * positions, as a component under a fixed id. Loading reads a fixed number of indexed entries, and
 * only when the stored count equals 608. Each entry's rune id is resolved through a registry.
 * Saving groups positions by rune and writes one indexed block per distinct rune, with the
 * positions and their four int values beside it.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.*
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_1937
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372

import RuneShift.given

private[mica] object RuneStorage608 {
    val shift: RuneShift.RuneShift = 608

    given key: ComponentKey[RuneStorage608] =
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes608"),
            classOf[RuneStorage608])
}

/**
 * Looking up a position that is absent from contents yields EmptyRune, because the constructor
 * sets that as the map's default return value.
 */
private[mica] case class RuneStorage608(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap())
    extends AbstractRuneStorage {
    { contents.defaultReturnValue(EmptyRune) }

    override type Concrete = RuneStorage608

    final override given ComponentKey[Concrete] =
        RuneStorage608.key

    private def readEntry(c: class_11368)(i: Long) = {
        val k = c.method_71425("k" + i, 0)
        val v = c.method_71424("v" + i, 0)
        // The rune id is read under the entry's value v, not its index i, and falls back to the
        // empty rune's id.
        val p = c.method_71428("p" + v, emptyRuneKey.toString())
        (i, k, v, p)
    }

    private def restore(x: (Long, Long, Int, String)) = {
        val k = x._2
        val p = x._4
        // A null parse result is skipped by Option, so that position keeps whatever rune it
        // already had.
        val t = class_2960.method_12829(p)
        Option(t).foreach(r => this.contents(k) = byHavingRegistry[Rune]
            .method_63535(r))
    }

    override def readData(c: class_11368): Unit = {
        // The "m" flag counts as true when absent, so by default all five maps are cleared and
        // loaded entries replace the current state instead of merging into it.
        if (c.method_71433("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }
        // only the 608-entry layout is accepted
        c.method_71425("c", -1) match {
            case RuneStorage608.shift => (0L until RuneStorage608.shift).map(readEntry(c)).foreach(restore)
            case _ => ()
        }
    }

    override def writeData(c: class_11372): Unit = {
        // positions grouped by rune, empty cells left out
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0

        for ((k, v) <- palette) {
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469("608" + i, ns.method_12836)
            c.method_71469("p" + i, ns.method_12832)
            // Each packed position is split into two halves, stored as parallel arrays under "h"
            // and "d" with the same order as v.
            val (h, l) = v.map(unpackLong(_)).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // missing heap entries are written as 0
            c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
            i = i + 1
        }
    }
}
