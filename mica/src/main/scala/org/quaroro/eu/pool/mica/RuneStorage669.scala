/*
 * Stores, per world, runes under long keys plus four long-to-int maps keyed the same way. Reading
 * may clear all five maps, then loads entries only when the stored "c" value equals the shift.
 * Writing groups keys by rune into a palette and stores each rune's identifier, the split keys and
 * the four map values per key.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import RuneShift.RuneShift

private[mica] case class RuneStorage669(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
    // Absent keys yield EmptyRune instead of null, so writeData drops EmptyRune from the palette.
    contents.defaultReturnValue(EmptyRune)

    import scala.collection.convert.ImplicitConversions.`map AsScala`

    override type Concrete = RuneStorage669

    override def readData(c: ReadView) =
        // "m" defaults to true, so an absent flag replaces rather than merges.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
        // A missing "c" reads as -1, matches nothing and loads nothing.
        c.method_71425("c", -1) match
        case RuneStorage669.shift =>
          for
            i <- 0L until RuneStorage669.shift
            k = c.method_71425("k" + i, 0)
            v = c.method_71424("v" + i, 0)
            p = c.method_71428("p" + v, emptyRuneKey.toString)
            // Option skips strings that don't parse as an identifier.
            r <- Option(Identifier.method_12829(p))
          do contents(k) = byHavingRegistry[Rune].method_63535(r)
        case _ => ()

    override def writeData(c: WriteView) =
        import RuneShift.*

        // Example: keys 1 and 2 holding rune A and key 3 empty give palette A -> [1, 2].
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        for (k, v) <- palette do
            val ns = Rune.registry.method_10221(k)
            c.method_71469("669" + i, ns.method_12836)
            c.method_71469("p" + i, ns.method_12832)
            // unpackLong splits each key into two halves, stored as parallel arrays at the palette
            // index.
            val (h, l) = v.map(unpackLong(_)).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            // The heaps are read in key order, so index j of each "x" array belongs to the jth
            // key.
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
            i += 1

    override given ComponentKey[Concrete] = RuneStorage669.key

end RuneStorage669

private[mica] object RuneStorage669:
    import RuneShift.given

    val shift: RuneShift = 669
    /**
     * The component id is "runes" followed by the shift, giving runes669.
     */
    given key: ComponentKey[RuneStorage669] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes" ++ shift.toString), classOf[RuneStorage669])
