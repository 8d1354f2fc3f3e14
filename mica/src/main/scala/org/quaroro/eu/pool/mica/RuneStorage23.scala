/*
 * Keeps, for one world, a map from long positions to runes plus four long-to-int side maps, and
 * registers it as a component under a fixed key. readData can clear all five maps, then fills
 * contents only when the stored version equals shift. writeData groups positions by rune and
 * writes one palette entry per rune, holding its split positions and side-map values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage23(
  world : class_1937,
  contents : Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0 : Long2IntMap = Long2IntOpenHashMap(),
  heap1 : Long2IntMap = Long2IntOpenHashMap(),
  heap2 : Long2IntMap = Long2IntOpenHashMap(),
  heap3 : Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Looking up an absent key yields EmptyRune instead of null.
  contents defaultReturnValue EmptyRune

  override type Concrete = RuneStorage23

  override def readData(c : class_11368) : Unit = {
    // The flag defaults to true, so data without it also clears every map.
    if(c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    val version = c.method_71425("c", -1L)
    // Only 23 is handled; any other value, including the -1 default, reads nothing.
    version match {
      case RuneStorage23.shift =>
        val tmp =
          // Reads exactly shift (23) entries; a missing key falls back to 0, and a missing id
          // falls back to the empty rune's id.
          for(i <- 0L until RuneStorage23.shift) yield {
            val k = c.method_71425(s"k$i", 0L) // location
            val v = c.method_71424(s"v$i", 0) // rune
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          }
        // A null parse result fails the type pattern, so that entry is skipped.
        for((_, k, _, p) <- tmp) class_2960.method_12829(p) match {
          case r : class_2960 => contents.update(k, byHavingRegistry.method_63535(r))
          case _ => /* NO-OP */
        }
      case _ => ()
    }
  }

  override def writeData(c : class_11372) : Unit = {
    // Turns contents into rune -> positions and drops EmptyRune, so empty cells are never written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469(s"23$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // unpackLong splits each position into two parallel arrays.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) =
        // Positions absent from a side map read as that map's default return value.
        v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage23.key
}
private[mica] object RuneStorage23 {
  import RuneShift.RuneShift
  val shift: RuneShift = 23

  /**
   * A single key, registered as mica:runes23, is shared by every instance.
   */
  final lazy given key: ComponentKey[RuneStorage23] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes23"), classOf[RuneStorage23])
}
