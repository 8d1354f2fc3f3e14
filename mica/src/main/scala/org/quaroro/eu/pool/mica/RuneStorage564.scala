/*
 * Keeps a per-world map from packed long positions to runes, plus four long-to-int side tables,
 * and moves them to and from save views. readData can wipe all five maps, then refills only the
 * rune map, and only when the stored marker "c" equals the companion's shift of 564. writeData
 * groups positions by rune and writes each group as parallel arrays numbered by group.
 */
package org.quaroro.eu.pool.mica

import RuneShift.*
import Duck.*

import org.ladysnake.cca.api.v3.component.`ComponentKey`
import org.ladysnake.cca.api.v3.component.`ComponentRegistry`
import net.minecraft.`class_11368` as `ReadView`
import net.minecraft.`class_11372` as `WriteView`
import net.minecraft.`class_1937` as `World`
import net.minecraft.`class_2960` as `Identifier`

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.`Long2IntMap`
import it.unimi.dsi.fastutil.longs.`Long2IntOpenHashMap`
import it.unimi.dsi.fastutil.longs.`Long2ObjectMap`

private[mica] case class RuneStorage564(
  world: World,

  contents: Long2ObjectMap[Rune] = mkMap(),

  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Absent positions read as EmptyRune rather than null, which is why writeData can drop the
  // EmptyRune group.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage564

  override given ComponentKey[Concrete] = RuneStorage564.key
  
  override def readData(c: ReadView): Unit =
    // "m" defaults to true, so a view without it clears everything first; only an explicit false
    // merges into existing data.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // A missing "c" reads as -1, which never equals 564, so nothing is loaded.
    c.method_71425("c", -1L) match {
      case RuneStorage564.shift =>
        for {
          i <- 0L until RuneStorage564.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          // The rune id is found by index v, not i, so entries can share one id string; a missing
          // one falls back to the empty rune's id.
          p = c.method_71428(s"p$v", emptyRuneKey.toString())
        } do
          // unparsable ids are skipped
          Option(Identifier.method_12829(p)).foreach { r =>
            contents(k) = summon[HasRegistry[Rune]].method_63535(r)
          }
      case _ => ()
    }
  
  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, empty cells left out
    val palette =
      // Positions 5 and 9 holding rune A and 7 holding EmptyRune give Map(A -> [5, 9]).
      contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = summon[HasRegistry[Rune]].registryFor.method_10221(k)
      c.method_71469(s"564$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Each packed position splits into two ints, stored at the same index in arrays h and d.
      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) =
        // Side-table values follow the same position order, so the x arrays line up with h and d.
        v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap values are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map[Int](x => if x == null then 0 else x))
      i += 1
    }
}

private[mica] object RuneStorage564 {
  val shift: RuneShift.RuneShift = 564
  given key: `ComponentKey`[RuneStorage564] = ComponentRegistry.getOrCreate(`Identifier`.method_60655("mica", "runes564"), classOf[RuneStorage564])
}
