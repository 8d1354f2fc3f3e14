/*
 * Stores a per-world component that maps packed long positions to runes, with four int maps keyed
 * by the same positions, and moves it to and from a save view. Reading can first clear every map,
 * then proceeds only when the stored "c" marker equals the 590 shift, filling contents by index.
 * Writing groups positions by rune, leaves out EmptyRune, and for each rune writes its registry
 * id, the split positions and the four per-position int values as arrays that share that rune's
 * index.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import net.minecraft.class_2385
import net.minecraft.class_2960
import net.minecraft.storage._
import net.minecraft.world._

import org.ladysnake.cca.api.v3.component._

import scala.collection.convert.ImplicitConversions._

private[mica] object RuneStorage590 {
    val shift: RuneShift = RuneShift(590)

    /**
     * The component key is registered under the "mica"/"runes590" identifier and exposed as a
     * given so it can be summoned.
     */
    given key: ComponentKey[RuneStorage590] = ComponentRegistry.getOrCreate(
        class_2960.method_60655("mica", "runes590"), classOf[RuneStorage590]
    )
}

private[mica] case class RuneStorage590(
    override val world: World,
    override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
    import Rune.{given}

    // Looking up a position that has no entry yields EmptyRune rather than null.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage590

    final override given ComponentKey[Concrete] = RuneStorage590.key

    override def readData(c: ReadView) = {
        // Flag "m" defaults to true when absent, so the read replaces all five maps instead of
        // merging into them.
        if (c.method_71433("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }

        // Only a stored "c" of exactly 590 is handled; any other value, including the -1 default
        // when absent, falls to the default case and reads nothing.
        c.method_71425("c", -1L) match {
            case RuneStorage590.shift =>
                for {
                    i <- 0L until RuneStorage590.shift
                    k = c.method_71425("k" + i, 0L)
                    v = c.method_71424("v" + i, 0)
                    // The path key is indexed by the int read for v, not by i; when absent it
                    // falls back to the empty rune key's text.
                    p = c.method_71428("p" + v, emptyRuneKey.toString)
                } {
                     // Option drops a null parse result, so an unparsable id leaves contents
                     // untouched for that k.
                     Option(class_2960.method_12829(p)).foreach{ r => contents(k) = summon[class_2385[Rune]].method_63535(r) }
                }
            case _ => ()
        }
    }

    override def writeData(c: WriteView) = {
        // rune -> positions holding it
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune

        var i = 0
        for ((k, v) <- palette) {
            // The namespace and path of the rune's registry id are stored as separate strings
            // under the same index i.
            val ns = registryFor[Rune].method_10221(k)
            c.method_71469("590" + i, ns.method_12836)
            c.method_71469("p" + i, ns.method_12832)

            {
                // unpackLong splits each position into two halves, written as same-length arrays h
                // and d in the rune's position order.
                val (h, l) = v.map(unpackLong(_)).unzip
                c.method_71473("h" + i, h.toArray)
                c.method_71473("d" + i, l.toArray)
            }

            {
                // The four maps are read in that same position order, so index j in every array of
                // one rune refers to the same position.
                val (p1, p2) = v.map{ p =>
                    ((heap0(p), heap1(p)), (heap2(p), heap3(p)))
                }.unzip
                val (x0, x1) = p1.unzip
                val (x2, x3) = p2.unzip
                // Null boxed values are written as 0.
                c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
                c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
                c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
                c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
            }
            // i counts written runes, so their keys run 0 to n-1 with no gaps.
            i += 1
        }
    }
}
