/*
 * Keeps a map from long keys to Rune values plus four long-to-int side maps, and moves them to and
 * from a keyed data store. Reading may first clear all five maps, then rebuilds contents only when
 * the stored "c" value equals the companion's shift. Writing groups keys by rune into a palette
 * and writes, per rune, its identifier parts, its keys split by unpackLong, and the four side-map
 * values in that same key order.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{
  Long2IntMap,
  Long2IntOpenHashMap,
  Long2ObjectMap
}
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.`map AsScala`

/**
 * Rune storage with a palette of 714 runes
 */
private[mica] case class RuneStorage714(
    world: class_1937,
    contents: Long2ObjectMap[Rune]   = Duck.mkMap[Rune](),
    heap0   : Long2IntMap            = new Long2IntOpenHashMap,
    heap1   : Long2IntMap            = new Long2IntOpenHashMap,
    heap2   : Long2IntMap            = new Long2IntOpenHashMap,
    heap3   : Long2IntMap            = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
    // Lookups of absent keys yield EmptyRune instead of null.
    contents defaultReturnValue EmptyRune

    override type Concrete = RuneStorage714

    final override given ComponentKey[Concrete] = RuneStorage714.key

    override def readData(c: class_11368): Unit =
        // With "m" absent or true, the maps are cleared; with false, loaded entries merge into
        // existing ones.
        if c method_71433 ("m", true)
        then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()

        (c method_71425 ("c", -1L)) match
            // The -1 default never equals shift, so a missing "c" loads nothing.
            case RuneStorage714.shift => ((0L until RuneStorage714.shift) map { i =>
                val k = c.method_71425("k" + i, 0)
                val v = c.method_71424("v" + i, 0)

                // The string is looked up by v, not i, so entries sharing a v share one
                // identifier.
                val p = c.method_71428("p" + v, emptyRuneKey.toString)
                (i, k, v, p)
            }) foreach {

                case (i, k, v, p) =>
                    val t = class_2960 method_12829 p

                    // Null parse results are skipped, leaving that key at EmptyRune.
                    Option(t) foreach { key =>
                        contents(k) = Rune.byHavingRegistry method_63535 key
                    }
            }
            case _ => ()

    override def writeData(c: class_11372): Unit =
        // Yields one entry per distinct rune, so i runs densely from 0. EmptyRune keys are not
        // written.
        val palette = contents.groupMap(_._2)(_._1) removed EmptyRune
        var i       = 0

        palette foreach { case (k, v) =>
            val ns = registryFor[Rune] method_10221 k
            c method_71469("714" + i, ns.method_12836)
            c method_71469("p"   + i, ns.method_12832)

            val (h, l) = (v map unpackLong).unzip
            c method_71473("h" + i, h.toArray)
            c method_71473("d" + i, l.toArray)

            // Each key's four heap values are paired so that two unzips give four sequences
            // aligned with h and l.
            val (p1, p2) = (v map (x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))) ).unzip

            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip

            // missing heap entries are written as 0
            c method_71473("x" + i + '0', x0.toArray map (_.asInstanceOf[Int]))
            // The char is appended as text, so i = 0 gives keys "x00" to "x03".
            c method_71473("x" + i + '1', x1.toArray map (_.asInstanceOf[Int]))
            c method_71473("x" + i + '2', x2.toArray map (_.asInstanceOf[Int]))
            c method_71473("x" + i + '3', x3.toArray map (_.asInstanceOf[Int]))
            i += 1
        }

private[mica] object RuneStorage714:
    val shift = RuneShift(714)

    final given key: ComponentKey[RuneStorage714] =
        ComponentRegistry getOrCreate (class_2960 method_60655 ("mica", "runes714"), classOf[RuneStorage714])
