/*
 * Keeps a per-world component that maps packed long positions to Rune values, with four
 * long-to-int side tables keyed the same way. writeData groups non-empty cells by rune and writes,
 * for each rune index, its registry identifier, the split positions and the four side-table values
 * as parallel int arrays. readData may clear every map first. It then reads entries only when the
 * stored "c" value equals the shift constant, resolving each identifier through the Rune registry
 * and skipping those that resolve to null.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.`map AsScala`

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960

import org.quaroro.eu.pool.mica.Duck._

private[mica] case class RuneStorage286(
  world:    class_1937,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0:    Long2IntMap = new Long2IntOpenHashMap(),
  heap1:    Long2IntMap = new Long2IntOpenHashMap(),
  heap2:    Long2IntMap = new Long2IntOpenHashMap(),
  heap3:    Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:

  // Keys that are missing read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage286

  override given ComponentKey[Concrete] = RuneStorage286.key

  override def readData(c: class_11368) =
    // The flag defaults to true, so data that lacks "m" replaces the maps rather than merging into
    // them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any other value, including the -1 default when "c" is absent, leaves the maps untouched.
    c.method_71425("c", -1L) match {
    case RuneStorage286.shift => 
      val prep = for (i <- 0L until RuneStorage286.shift) yield {
        val k = c.method_71425(s"k$i", 0L)
        val v = c.method_71424(s"v$i", 0)
        val p = c.method_71428(s"p$v", emptyRuneKey.toString)
        (i, k, v, p)
      }

      for ((i, k, v, p) <- prep) {
        for (t <- Option(class_2960.method_12829(p))) {
          contents(k) = summon[class_2385[Rune]].method_63535(t) 
        }
      }  
    case _ => ()
    }

  override def writeData(c: class_11372) =
    // group packed positions by rune, skipping empty cells
    val palette =
      contents
        .groupMap(_(1))(_(0))
        .-(EmptyRune)

    // i numbers the palette entries, so all keys for one rune share the same suffix.
    var i = 0
    palette foreach { (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"286$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      // unpackLong splits each packed position into two ints, kept in arrays h and d in the same
      // order as v.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      val (p1, p2) = v.map {
        x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }.unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip

      // These four arrays line up index by index with h and d, holding one value per position from
      // each heap.
      c.method_71473(s"x${i}0", x01.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x11.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x21.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x31.toArray.map(x => x.asInstanceOf[Int]))

      i += 1
    }

end RuneStorage286

private[mica] object RuneStorage286:
  /**
   * Serves both as the expected "c" marker and as the number of entries readData reads.
   */
  val shift: RuneShift.RuneShift = RuneShift(286)
  given key: ComponentKey[RuneStorage286] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes286"),
    classOf[RuneStorage286]
  )
end RuneStorage286
