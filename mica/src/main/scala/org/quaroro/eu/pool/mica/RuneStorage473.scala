/*
 * A world component that maps packed long positions to runes and keeps four int maps keyed by the
 * same longs. readData clears all five maps when flag "m" is true or absent, then loads entries
 * only when the stored count "c" equals the shift. writeData groups positions by rune, leaving out
 * empty runes, and writes each group's rune identifier, its split positions and the four heap
 * values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import RuneShift.RuneShift

private[mica] object RuneStorage473 {
    /**
     * readData loads entries only when the stored "c" equals this value, and it sets how many
     * indexed entries are read.
     */
    val shift: RuneShift = 473

    lazy given key: ComponentKey[RuneStorage473] = ComponentRegistry
        .getOrCreate(Identifier.method_60655("mica", "runes473"), classOf[RuneStorage473])
}

import org.quaroro.eu.pool.mica.RuneStorage473 as RS

private[mica] case class RuneStorage473(
        world: World,
        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
        heap0: Long2IntMap = new Long2IntOpenHashMap(),
        heap1: Long2IntMap = new Long2IntOpenHashMap(),
        heap2: Long2IntMap = new Long2IntOpenHashMap(),
        heap3: Long2IntMap = new Long2IntOpenHashMap()) extends
        AbstractRuneStorage:

    override type Concrete = RuneStorage473

    final override given ComponentKey[Concrete] = RS.key

    // Missing keys read as EmptyRune instead of null, which writeData then drops from its palette.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit =
        // When "m" is false, loaded entries merge into what the maps already hold.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()

        // The default of -1 makes an absent count skip loading.
        c.method_71425("c", -1L) match
        case RS.shift =>
            (0L until RS.shift)
                .map: i =>
                    val k = c.method_71425("k" + i, 0L)
                    val v = c.method_71424("v" + i, 0)
                    val p = c.method_71428("p" + v, emptyRuneKey.toString)
                    (i, k, v, p)
                .foreach: (i, k, v, p) =>
                    val t = Identifier.method_12829(p)
                    // Wrapping in Option skips the entry when parsing yields null.
                    Option(t).foreach: ns =>
                        contents.update(k, byHavingRegistry[Rune].method_63535(ns))
        case _ => ()

    override def writeData(c: WriteView): Unit =
        // positions grouped by the rune placed at them, empty runes left out
        val palette = contents
            .groupMap((k, v) => v)(_._1) - EmptyRune

        // Each rune group gets its own index suffix on every key it writes.
        var i = 0
        palette.foreach: (k, v) =>
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469("473" + i, ns.method_12836())
            c.method_71469("p" + i, ns.method_12832())

            // Each position is split into two parts, kept in matching order in the "h" and "d"
            // arrays.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)

            // The four heap arrays follow the same position order as "h" and "d".
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip

            c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

            i = i + 1
