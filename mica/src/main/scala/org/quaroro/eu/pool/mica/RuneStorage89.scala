/*
 * A component holding a map from long keys to Rune values plus four long-to-int maps, registered
 * under a key derived from shift. readData clears the maps when the "m" check is true, stops
 * unless the stored "c" value equals shift, then reads shift indexed entries and resolves each one
 * through the Rune registry. writeData groups keys by rune, leaving out EmptyRune, and writes each
 * group under an index suffix.
 */
package org.quaroro.eu.pool.mica

import Duck.*

import scala.collection.convert.ImplicitConversions.*
import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.{
    Long2IntOpenHashMap as OpenHashMap, Long2ObjectMap, Long2IntMap
}

private[mica] case class RuneStorage89(val world: World,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = OpenHashMap(),
    heap1: Long2IntMap = OpenHashMap(),
    heap2: Long2IntMap = OpenHashMap(),
    heap3: Long2IntMap = OpenHashMap(),
) extends AbstractRuneStorage:
    override type Concrete = RuneStorage89

    // Absent keys read as EmptyRune rather than null, and writeData drops entries holding
    // EmptyRune.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit =
        import RuneStorage89.shift
        val k = "c"
        // When this is true, all five maps are emptied first, so loaded entries replace the old
        // ones instead of merging with them.
        if c.method_71433("m", true) then
            contents.clear
            heap0.clear
            heap1.clear
            heap2.clear
            heap3.clear
        // Only a stored value equal to shift is accepted; any other, including the -1 used when
        // absent, reads nothing.
        c.method_71425(k, -1) match
            case `shift` => ()
            case _ => return

        // All entries are read before any is stored; with shift at 89, indices 0 through 88 are
        // read.
        val items = for i <- 0L until shift yield
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
        for (i, k, v, p) <- items do
            // Option turns a null parse result into None, so that entry is skipped.
            for r <- Option(class_2960.method_12829(p)) do
                val rune = byHavingRegistry[Rune].method_63535(r)
                contents(k) = rune

    override def writeData(c: WriteView): Unit =
        import RuneStorage89.shift
        // positions grouped by rune, without the empty rune
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        // Each palette group gets its own suffix: the third group writes "p2", "h2", "d2" and
        // "x20" through "x23".
        var i = 0
        for (k, v) <- palette do
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469(shift.toString + i, ns.method_12836)
            c.method_71469("p" + i, ns.method_12832)
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            // The heap values are taken in the same order as v, so index j of each x array matches
            // position j in h and d.
            val (p1, p2) = v.map: x =>
                ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
            .unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
            i += 1

    override given ComponentKey[Concrete] = RuneStorage89.key

private[mica] object RuneStorage89:
    val shift: RuneShift.RuneShift = 89
    /**
     * The identifier is built from shift, so changing shift changes which component key is
     * registered.
     */
    given key: ComponentKey[RuneStorage89] =
        ComponentRegistry.getOrCreate(
            class_2960.method_60655("mica", s"runes$shift"), classOf[RuneStorage89])
