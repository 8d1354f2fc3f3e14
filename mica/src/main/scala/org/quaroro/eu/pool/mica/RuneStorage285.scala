/*
 * Keeps a per-world component, registered as "mica"/"runes285", that maps long-packed positions to
 * runes, with four int maps keyed by the same positions. readData may first wipe all five maps,
 * then loads entries only when the record's "c" value equals the shift 285, resolving each
 * identifier through the rune registry. writeData groups positions by rune, drops EmptyRune, and
 * writes one numbered block per rune: its namespace and path, the unpacked coordinates, and the
 * four heap values of each position.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.ladysnake.cca.api.v3.component.ComponentKey

import scala.collection.convert.ImplicitConversions.*
import scala.util.chaining.given

private[mica] object RuneStorage285:
    val shift: RuneShift.RuneShift = 285
    /** The [[ComponentKey]] for this type of storage. */
    final given key: ComponentKey[RuneStorage285] =
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes285"),
                                      classOf[RuneStorage285])
import RuneStorage285.given

private[mica] case class RuneStorage285(world: class_1937,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap())
        extends AbstractRuneStorage:
    /** Our own type. */
    override type Concrete = RuneStorage285
    
    // Looking up a position with no entry returns EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)
    
    final override given ComponentKey[Concrete] = RuneStorage285.key
    
    /** Reads the contents of this storage from a save file. */
    override def readData(c: class_11368): Unit =
        // The flag defaults to true, so a record without "m" also clears everything before
        // loading.
        if c.method_71433("m", true) then // clear
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        // A missing "c" reads as -1, which never matches 285, so nothing is loaded.
        c.method_71425("c", -1L) match
            case RuneStorage285.shift =>
                for
                    // Entry i gives position "k"+i and index "v"+i, and that index selects the
                    // identifier string "p"+v.
                    i <- 0L until RuneStorage285.shift
                    k = c.method_71425("k" + i, 0L)
                    v = c.method_71424("v" + i, 0)
                    p = c.method_71428("p" + v, emptyRuneKey.toString())
                do class_2960.method_12829(p) `pipe` Option.apply `pipe` { _ foreach { r =>
                    contents(k) = byHavingRegistry[Rune].method_63535(r)
                }}
            case _ => ()
    
    /** Writes the contents of this storage to a save file. */
    override def writeData(c: class_11372): Unit =
        // Inverts the map, e.g. rune A at 1 and 5 plus rune B at 3 gives A→[1,5] and B→[3].
        val palette = contents.groupMap(_._2)(_._1) `pipe` { _ - EmptyRune }
        var i = 0
        for (k, v) <- palette do
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469("285" + i, ns.method_12836())
            c.method_71469("p" + i, ns.method_12832())
            
            // Write coordinates
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            
            // Write heaps
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
            
            i += 1
