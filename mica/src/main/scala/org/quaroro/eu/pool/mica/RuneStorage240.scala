/*
 * Keeps a rune for each long key in one world, plus four int tables on the same keys, as a
 * component registered as "runes240". readData may clear all five maps. It then reads exactly 240
 * indexed entries, but only when the "c" field equals the shift of 240, and turns each palette
 * string into a rune. writeData groups keys by rune and writes, for each rune, its id parts, the
 * split keys and the four table columns.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_1937
import net.minecraft.class_2960
import scala.collection.convert.ImplicitConversions._
import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import Defs._
import AAA_Macros._

private[mica] object RuneStorage240 {
    val shift: RuneShift.RuneShift = 240

    given key: ComponentKey[RuneStorage240] =
        ComponentRegistry.getOrCreate[RuneStorage240](class_2960.method_60655("mica", "runes240"), classOf[RuneStorage240])
}

private[mica] case class RuneStorage240(
    world: class_1937,
    val contents : Long2ObjectMap[Rune]  = Duck.mkMap(),
    val heap0    : Long2IntMap = new Long2IntOpenHashMap,
    val heap1    : Long2IntMap = new Long2IntOpenHashMap,
    val heap2    : Long2IntMap = new Long2IntOpenHashMap,
    val heap3    : Long2IntMap = new Long2IntOpenHashMap,
) extends
    AbstractRuneStorage
{

    override type Concrete = RuneStorage240

    final override given ComponentKey[Concrete] = RuneStorage240.key

    // Absent keys read as EmptyRune, not null, so writeData can drop empty entries by removing
    // that one value.
    contents.defaultReturnValue(EmptyRune)

    // -----------------------------
    // CCA
    override
        def readData(c: class_11368): Unit = {
            def
                readEntry(i: Long) = {
                    val k = c.method_71425("k" + i, 0)
                    val v = c.method_71424("v" + i, 0)
                    // The palette string is keyed by the entry's v value, not by i, so several
                    // entries can share one palette name.
                    val p = c.method_71428("p" + v, emptyRuneKey.toString)
                    (i, k, v, p)
                }
            def
                storeEntry(i: Long, k: Long, v: Int, p: String): Unit = {
                    val t = class_2960.method_12829(p)
                    for {
                        // Option skips a null parse result, so an unparseable string leaves
                        // contents(k) unchanged.
                        r <- Option(t)
                    } {
                        contents(k) = byHavingRegistry[Rune].method_63535(r)
                    }
                }

            // "m" defaults to true, so all maps are cleared unless the data sets it to false.
            if (c.method_71433("m", true)) {
                contents.clear()
                heap0.clear()
                heap1.clear()
                heap2.clear()
                heap3.clear()
            }

            // Any value other than exactly 240, including the -1 default when "c" is absent, reads
            // no entries.
            val n = c.method_71425("c", -1)

            n match {
                case RuneStorage240.shift =>
                    (0L until RuneStorage240.shift).map(readEntry).foreach(storeEntry.tupled)
                case _ => ()
            }
        }
    override
        def writeData(c: class_11372): Unit = {

            // For example, {1→A, 2→A, 3→B, 4→EmptyRune} gives the palette {A→[1,2], B→[3]}.
            val palette = contents.groupMap(_._2)(_._1) - EmptyRune
            var i = 0
            palette.foreach{ case (k, v) =>
                val ns = registryFor[Rune].method_10221(k)
                c.method_71469(s"240$i", ns.method_12836())
                c.method_71469(s"p$i", ns.method_12832())
                // unpackLong splits each key into two parts, written as parallel h and d arrays.
                val (h, l) = v.map(unpackLong(_)).unzip
                c.method_71473(s"h$i", h.toArray)
                c.method_71473(s"d$i", l.toArray)
                import scala.language.unsafeNulls
                // Heap values are gathered per key in v's order, so the j-th element of each x
                // array lines up with the j-th h and d elements.
                val (x0, x1, x2,  x3) =
                    v.map(x => ((heap0(x), heap1(x)),
                                (heap2(x), heap3(x)))).unzip match {
                        case (p1, p2) =>
                            p1.unzip match { case (x0, x1) =>
                            p2.unzip match { case (x2, x3) =>
                                (x0, x1, x2, x3)
                            }}
                        }
                // missing heap entries are written as 0
                c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
                c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
                c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
                c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
                // i numbers the runes 0, 1, 2… in the map's iteration order and is the suffix for
                // every array of that rune.
                i += 1
            }
        }
    // -----------------------------
}
