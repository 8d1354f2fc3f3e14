/*
 * Keeps a per-world component that maps packed long positions to runes, alongside four long-to-int
 * side tables, and moves it to and from saved data. The companion object supplies the layout shift
 * and the component key, which the class exposes as its given key. readData may first wipe all
 * five maps, then fills contents only when the stored version matches the shift. writeData groups
 * positions by rune and writes each rune's identifier, unpacked positions and side-table values
 * under one palette index.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import org.ladysnake.cca.api.v3.component.ComponentKey
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2IntMap

private[mica] object RuneStorage730:
    import RuneShift.*
    val shift: RuneShift = RuneShift(730)
    /**
     * Registered under the mica:runes730 identifier, and returned again as the given key for
     * Concrete.
     */
    given key: ComponentKey[RuneStorage730] = ComponentRegistry.getOrCreate(
        class_2960.method_60655("mica", "runes730"), 
        classOf[RuneStorage730])

private[mica] case class RuneStorage730(
    val world: class_1937, 
    val contents: Long2ObjectMap[Rune] = Duck.mkMap(), 
    val heap0: Long2IntMap = Long2IntOpenHashMap(), 
    val heap1: Long2IntMap = Long2IntOpenHashMap(),
    val heap2: Long2IntMap = Long2IntOpenHashMap(), 
    val heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:

    // Absent positions read as EmptyRune, which is also the rune writeData leaves out of its
    // palette.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage730
    override given ComponentKey[Concrete] = RuneStorage730.key
    override def readData(c: class_11368): Unit = {
        // The "m" flag defaults to true, so data without it replaces the current state instead of
        // merging into it.
        if (c.method_71433("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }
        // the stored layout version must match this storage's shift
        c.method_71425("c", -1) match {
            // Only layout 730 is read. Through the default case, a missing "c" (default -1)
            // or any other version reads nothing.
            case RuneStorage730.shift =>
                // One pass per index from 0 up to the shift, exclusive; each pass reads "k" and
                // "v", then a "p" entry keyed by the value v, not by i.
                0L.until(RuneStorage730.shift)
                    .map(i => {
                        val k = c.method_71425("k" + i, 0)
                        val v = c.method_71424("v" + i, 0)
                        val p = c.method_71428("p" + v, emptyRuneKey.toString())
                        (i, k, v, p)
                    })
                    .foreach((i, k, v, p) => {
                        // Option turns a null parse result into no update, so that pass leaves
                        // contents as it was.
                        val t = class_2960.method_12829(p)
                        Option(t).foreach(r => contents.update(k, byHavingRegistry.method_63535(r)))
                    })
            case _ => ()
        }
    }

    override def writeData(c: class_11372): Unit = {
        // rune -> positions holding it, without the empty rune
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        // Palette index used in every key name, e.g. the second rune writes "7301", "p1", "h1",
        // "d1" and "x10" through "x13".
        var i = 0
        palette.foreach((k, v) => {
            val ns = registryFor(byHavingRegistry).method_10221(k)
            c.method_71469("730" + i, ns.method_12836())
            c.method_71469("p" + i, ns.method_12832())
            // Each packed position is split into two parts, written as parallel arrays, so entry j
            // of "h" and "d" and of each "x" array belongs to the same position.
            val (h, l) = v.map(unpackLong(_)).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // A null side-table value is written as 0.
            c.method_71473("x" + i + "0", x0.toArray.map[Int](x => if x == null then 0 else x))
            c.method_71473("x" + i + "1", x1.toArray.map[Int](x => if x == null then 0 else x))
            c.method_71473("x" + i + "2", x2.toArray.map[Int](x => if x == null then 0 else x))
            c.method_71473("x" + i + "3", x3.toArray.map[Int](x => if x == null then 0 else x))
            i += 1
        })

    }
