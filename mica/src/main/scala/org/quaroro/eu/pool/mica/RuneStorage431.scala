/*
 * Keeps a per-world map from long cell keys to runes, plus four long-to-int maps keyed the same
 * way, and moves them to and from a storage view. readData may first clear all five maps, then
 * reads entries only when the stored "c" value equals the companion's shift. writeData groups
 * non-empty cells by rune and writes, for each rune, strings from its identifier and index-aligned
 * arrays of split keys and of the four maps' values. The companion supplies the component key that
 * the given instance exposes.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}

private[mica] case class RuneStorage431(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
    // Absent keys read through the fastutil get return EmptyRune rather than null.
    this.contents defaultReturnValue EmptyRune
    override type Concrete = RuneStorage431
    final override given ComponentKey[Concrete] = RuneStorage431.key

    override def readData(c: ReadView): Unit =
        // The flag defaults to true, so a view without "m" replaces state; with false, entries
        // read below are added over the current ones.
        if c.method_71433("m", true) then
            contents.clear()
            for heap <- Seq(heap0, heap1, heap2, heap3) do heap.clear()
        // only data written with a matching "c" value is accepted
        c.method_71425("c", -1L) match
            // A stable-identifier pattern compared by equality; a missing "c" yields -1 and falls
            // to the no-op case.
            case RuneStorage431.shift =>
                (0L until RuneStorage431.shift).map { i =>
                    val k = c.method_71425("k" + i, 0L)
                    val v = c.method_71424("v" + i, 0)
                    // The palette string is looked up by the read value v, not by i, so entries
                    // sharing a v share one identifier.
                    val p = c.method_71428("p" + v, emptyRuneKey.toString)
                    (i, k, v, p)
                }.foreach {
                    case (_, k, _, p) =>
                        // Option drops a null parse result, leaving that key unset.
                        Option(Identifier method_12829 p).foreach: r =>
                            contents(k) = byHavingRegistry[Rune] method_63535 r
                }
            case _ => ()
        end match
    end readData

    def writeData(c: WriteView): Unit =
        // group cell positions by rune, leaving out empty cells
        val palette = contents.groupMap(_._2)(_._1)
            .-(EmptyRune)
        // Index per distinct rune; it suffixes every key written for that rune.
        var i = 0
        for (k, v) <- palette do
            val ns = registryFor[Rune] method_10221 k
            c.method_71469("431" + i, ns.method_12836)
            c.method_71469("p" + i, ns.method_12832)
            // h, l and the x arrays below all follow v's order, so index j in each refers to the
            // same cell.
            val (h, l) = v.map(x => unpackLong(x)).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            // A cell with no entry in a heap map writes that map's default return value.
            val (x01, x23) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = x01.unzip
            val (x2, x3) = x23.unzip
            c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
            i += 1
        end for
    end writeData
end RuneStorage431
private[mica] object RuneStorage431:
    /**
     * The value "c" must equal for readData to load anything.
     */
    val shift: RuneShift.RuneShift = RuneShift(431)
    final given key: ComponentKey[RuneStorage431] =
        // Built from the strings "mica" and "runes431"; getOrCreate returns the key already
        // registered under that identifier, if any.
        ComponentRegistry getOrCreate (Identifier method_60655 ("mica", "runes431"), classOf[RuneStorage431])
end RuneStorage431
