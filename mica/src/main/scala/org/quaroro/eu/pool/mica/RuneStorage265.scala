/*
 * Stores a per-world map from packed long positions to runes, plus four parallel int maps keyed by
 * the same positions, as a component attached through a component key. readData clears the maps
 * when the view asks for it, then rebuilds contents from numbered entries. writeData groups
 * positions by rune and writes each group's rune id, split positions and four heap values as
 * arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_2960
import net.minecraft.`storage`.ReadView
import net.minecraft.`storage`.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import RuneShift.*

private[mica] case class RuneStorage265(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
    // Absent positions read as EmptyRune, which writeData then drops from the palette.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage265

    override def readData(c: ReadView): Unit = {
        // When the "m" entry, defaulting to true, is true, the loaded entries replace the old
        // state; otherwise they are merged into it.
        if (c.method_71433("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }
        // Entries are loaded only when "c" equals shift; a missing "c" reads as -1 and loads
        // nothing.
        c.method_71425("c", -1L) match
            case RuneStorage265.shift =>
                for
                    i <- 0L until RuneStorage265.shift
                    k = c.method_71425("k" + i, 0L)
                    v = c.method_71424("v" + i, 0)
                    // The id is looked up by the stored index v, not by i, and falls back to
                    // emptyRuneKey.
                    p = c.method_71428("p" + v, emptyRuneKey.toString())
                    // Option.apply turns a null parse result into None, so that entry is skipped.
                    r <- Option.apply(class_2960.method_12829(p))
                do contents.update(k, byHavingRegistry.method_63535(r))
            case _ => ()
    }
    override def writeData(c: WriteView): Unit = {
        // positions grouped by rune, empty runes left out
        val palette = contents
            .groupMap(_._2)(_._1)
            .-(EmptyRune)
        var i = 0
        // The counter i gives each distinct rune its own key suffix, such as "p0" and "x01".
        for (k, v) <- palette do
            val p = registryFor(byHavingRegistry).method_10221(k)
            c.method_71469("265" + i, p.method_12836())
            c.method_71469("p" + i, p.method_12832())
            // Each packed position is split in two, and the halves are kept in matching order.
            val (h, l) = v.map(unpackLong(_)).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            val (p1, p2) = v
                .map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
                .unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
            i += 1
    }
    override given ComponentKey[Concrete] = RuneStorage265.key

private[mica] object RuneStorage265:
    val shift: RuneShift = 265

    /**
     * Registered under the identifier "mica:runes265".
     */
    given key: ComponentKey[RuneStorage265] = ComponentRegistry.getOrCreate(
        class_2960.method_60655("mica", "runes265"),
        classOf[RuneStorage265]
    )
