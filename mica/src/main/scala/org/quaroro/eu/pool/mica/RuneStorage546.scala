/*
 * Holds a per-world component mapping long keys to runes, plus four parallel long-to-int tables,
 * and moves it to and from a keyed data store. readData may clear every map first. Only when the
 * stored "c" value matches the shift does it read indexed key, value and identifier entries,
 * resolving each identifier through the rune registry. writeData groups keys by rune into a
 * palette and writes, for each entry, the rune's namespace and path, each key split by unpackLong
 * into two arrays, and the four table values for those keys.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage546(
    world: class_1937
,   val contents:   Long2ObjectMap[Rune]    = Duck.mkMap()
,   val heap0:      Long2IntMap             = new Long2IntOpenHashMap ()
,   val heap1:      Long2IntMap             = new Long2IntOpenHashMap ()
,   val heap2:      Long2IntMap             = new Long2IntOpenHashMap ()
,   val heap3:      Long2IntMap             = new Long2IntOpenHashMap ()
)
extends AbstractRuneStorage {

    // Lookups of absent keys return EmptyRune; writeData removes EmptyRune from its palette, so
    // such entries are never written.
    contents defaultReturnValue EmptyRune

    override type Concrete = RuneStorage546

    override def readData (c: class_11368) : Unit = {
        // The "m" flag counts as true when missing, so by default all five maps are emptied before
        // reading; false merges read entries onto existing contents.
        if (c method_71433 ("m", true)) {
            contents.clear ()
            heap0.clear ()
            heap1.clear ()
            heap2.clear ()
            heap3.clear ()
        }

        // Only a "c" value equal to the shift is handled; any other value, including the -1
        // default, falls to the default case and reads nothing.
        c method_71425 ("c", -1) match {
            case RuneStorage546.shift =>
                for {
                    (i, k, v, p) <-
                        for {
                            i <- 0L until RuneStorage546.shift
                            k = c method_71425 (s"k$i", 0)
                            v = c method_71424 (s"v$i", 0)
                            p = c method_71428 (s"p$v", emptyRuneKey.toString)
                        }
                        yield (i, k, v, p)
                    // Option turns a null parse result into None, which skips that entry.
                    t <- Option (class_2960 method_12829 p)
                } {
                    contents update (k, byHavingRegistry (summon[HasRegistry[Rune]]) method_63535 t)
                }
            case _ => ()
        }
    }

    override def writeData (c: class_11372) : Unit = {
        // Example: keys 1 and 5 holding rune A and key 2 holding EmptyRune give the palette A ->
        // (1, 5).
        val palette = (contents.groupMap (_._2) (_._1)) - EmptyRune
        var i = 0
        for ((k, v) <- palette) {
            val ns = registryFor (byHavingRegistry (summon[HasRegistry[Rune]])) method_10221 k
            c method_71469 (s"546$i", ns.method_12836())
            c method_71469 (s"p$i", ns.method_12832())

            val (h, l) = (v map (unpackLong(_))).unzip
            c method_71473 (s"h$i", h.toArray)
            c method_71473 (s"d$i", l.toArray)

            // Every array follows the palette entry's key order, so index j in h, d and each x
            // array refers to the same key.
            val (p1, p2) =
                (for (x <- v) yield ((heap0 apply x, heap1 apply x), (heap2 apply x, heap3 apply x))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            c method_71473 (s"x${i}0", x0.toArray map (_.asInstanceOf[Int]))
            c method_71473 (s"x${i}1", x1.toArray map (_.asInstanceOf[Int]))
            c method_71473 (s"x${i}2", x2.toArray map (_.asInstanceOf[Int]))
            c method_71473 (s"x${i}3", x3.toArray map (_.asInstanceOf[Int]))

            i += 1
        }
    }

    final override lazy given ComponentKey[Concrete] = RuneStorage546.key

}

private[mica] object RuneStorage546 {

    val shift : RuneShift.RuneShift = 546

    final lazy given key: ComponentKey[RuneStorage546] =
        ComponentRegistry getOrCreate (
            class_2960 method_60655 ("mica", s"runes${RuneStorage546.shift}"),
            classOf[RuneStorage546]
        )

}
