/*
 * Keeps a rune for each packed long position of one world, plus four int maps keyed by the same
 * positions, as a component registered under the mica runes45 identifier. readData may first clear
 * all five maps, then restores runes from numbered key, value and path tags, but only when the
 * stored count equals the shift of 45. writeData groups positions by rune and writes, for each
 * rune other than EmptyRune, its identifier parts, its unpacked positions and the four heap values
 * at those positions.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import net.minecraft.class_2960
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage45 {
    val shift : RuneShift.RuneShift = 45
    
    final given key : ComponentKey[RuneStorage45] =
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes45"), classOf[RuneStorage45])
}

private[mica] case class RuneStorage45 (
    val world : class_1937,
    override val contents : Long2ObjectMap[Rune]         = Duck.mkMap(),
    override val heap0 : Long2IntMap                     = new Long2IntOpenHashMap(),
    override val heap1 : Long2IntMap                     = new Long2IntOpenHashMap(),
    override val heap2 : Long2IntMap                     = new Long2IntOpenHashMap(),
    override val heap3 : Long2IntMap                     = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
    override type Concrete = RuneStorage45
    final override given ComponentKey[Concrete] = RuneStorage45.key
    
    // positions without an entry read as EmptyRune
    contents.defaultReturnValue(EmptyRune)
    
    override def readData(c : class_11368) : Unit = {
        // The flag defaults to true, so data without an "m" tag also clears all five maps before
        // loading.
        if (c.method_71433("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }
        // A missing "c" tag reads as -1, which never matches 45, so nothing loads; a count of
        // exactly 45 reads entries k0 through k44.
        c.method_71425("c", -1L) match {
            case RuneStorage45.shift =>
            (
                for {
                    i <- 0L until RuneStorage45.shift
                    k = c.method_71425(s"k$i", 0L)
                    v = c.method_71424(s"v$i", 0)
                    // The path is looked up by the value v, not by i, and a missing path falls
                    // back to the empty rune's key.
                    p = c.method_71428(s"p$v", emptyRuneKey.toString())
                } yield {
                    (i, k, v, p)
                }
            ) foreach {
                case (i, k, v, p) =>
                val t = class_2960.method_12829(p)
                // Option drops a null result from method_12829, so an unparseable path skips that
                // entry instead of failing the load.
                Option(t) foreach { t => 
                    contents(k) = Rune.registry.method_63535(t)
                }
            }
            case _ => ()
        }
    }
    
    override def writeData(c : class_11372) : Unit = {
        // one numbered group of keys per distinct rune, listing all its positions
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        for ((k, v) <- palette) {
            val ns = Rune.registry.method_10221(k)
            c.method_71469(s"45$i", ns.method_12836())
            c.method_71469(s"p$i", ns.method_12832())
            // unpackLong splits each packed position into two ints, written as the parallel arrays
            // h and d in the same order as the positions.
            val (h, l) = v.map(unpackLong(_)).unzip
            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", l.toArray)
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // Null heap values are written as 0, so all four arrays keep the same length and order
            // as the position arrays.
            c.method_71473(s"x${i}0", x0.toArray.map { case null => 0; case x : Int => x })
            c.method_71473(s"x${i}1", x1.toArray.map { case null => 0; case x : Int => x })
            c.method_71473(s"x${i}2", x2.toArray.map { case null => 0; case x : Int => x })
            c.method_71473(s"x${i}3", x3.toArray.map { case null => 0; case x : Int => x })
            i += 1
        }
    }
}
