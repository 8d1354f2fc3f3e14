/*
 * Saves a per-world map from packed long keys to runes as a registered component, along with four
 * parallel int maps. Saving groups the keys by rune and skips EmptyRune. For each remaining rune
 * it writes the rune's registry namespace and path, the keys split into two int arrays, and four
 * int arrays of map values. Loading clears every map when "m" is true or absent, then refills
 * contents only when "c" equals 470; the four int maps are never refilled on load.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937

import RuneShift.RuneShift

import scala.jdk.CollectionConverters.*

private [mica] case class RuneStorage470 (
    world: class_1937,
    contents: Long2ObjectMap [Rune] = Duck.mkMap[Rune] (),
    heap0: Long2IntMap = new Long2IntOpenHashMap (),
    heap1: Long2IntMap = new Long2IntOpenHashMap (),
    heap2: Long2IntMap = new Long2IntOpenHashMap (),
    heap3: Long2IntMap = new Long2IntOpenHashMap ()
) extends AbstractRuneStorage:
    locally:
        // Lookups of keys with no entry return EmptyRune instead of null.
        contents.defaultReturnValue (EmptyRune)
    
    override type Concrete = RuneStorage470
    
    override def readData (c: class_11368) =
        if c.method_71433 ("m", true) then
            contents.clear ()
            heap0.clear ()
            heap1.clear ()
            heap2.clear ()
            heap3.clear ()
        (c.method_71425 ("c", -1): @annotation.switch) match
            case RuneStorage470.shift =>
                (for
                    i <- 0L until RuneStorage470.shift
                    k = c.method_71425 (s"k$i", 0)
                    v = c.method_71424 (s"v$i", 0)
                    p = c.method_71428 (s"p$v", emptyRuneKey.toString ())
                yield (i, k, v, p))
                .foreach: (_, k, _, p) =>
                    val t = class_2960.method_12829 (p)
                    // A string that fails to parse gives null, and Option turns that into a
                    // skipped entry.
                    Option (t) foreach: r =>
                        contents.asScala (k) = byHavingRegistry[Rune].method_63535 (r)
            case _ => ()
    
    override def writeData (c: class_11372) =
        // Inverts contents into rune to keys, so {1->A, 2->A, 3->EmptyRune} becomes {A->[1,2]}.
        val palette = contents.asScala.groupMap (_._2) (_._1) - EmptyRune
        var i = 0
        for case (k, v) <- palette do
            val ns = registryFor (using byHavingRegistry[Rune]).method_10221 (k)
            c.method_71469 (s"470$i", ns.method_12836 ())
            c.method_71469 (s"p$i", ns.method_12832 ())
            // unpackLong splits each long key into two ints, stored at the same index in the h and
            // d arrays.
            val (h, l) = v.map (unpackLong).unzip
            c.method_71473 (s"h$i", h.toArray)
            c.method_71473 (s"d$i", l.toArray)
            // The four maps are read per key in the same order as the h/d arrays, so index j
            // refers to the same key across all six arrays.
            val (p1, p2) = v
                .map (k => ((heap0.apply (k), heap1.apply (k)), (heap2.apply (k), heap3.apply (k))))
                .unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // Null entries are written as 0.
            c.method_71473 (s"x${i}0", x0.toArray.map (x => if x == null then 0 else x))
            c.method_71473 (s"x${i}1", x1.toArray.map (x => if x == null then 0 else x))
            c.method_71473 (s"x${i}2", x2.toArray.map (x => if x == null then 0 else x))
            c.method_71473 (s"x${i}3", x3.toArray.map (x => if x == null then 0 else x))
            i += 1
    
    final override given ComponentKey [Concrete] = RuneStorage470.key
    
private [mica] object RuneStorage470:
    // readData compares the "c" count against this value and also uses it as the number of entries
    // to read.
    val shift = 470: RuneShift
    
    final given key: ComponentKey [RuneStorage470] =
        ComponentRegistry.getOrCreate (
            class_2960.method_60655 ("mica", "runes470"),
            classOf [RuneStorage470])
