/*
 * Keeps rune placements keyed by packed long positions, plus four int side tables keyed the same
 * way, and saves them as a component. Writing groups positions by rune and stores each group's
 * identifier parts with parallel arrays of unpacked positions and side-table values. Reading loads
 * entries only when the stored count matches the companion's shift.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import RuneShift.*
import AAA_Macros.*
import Defs.*

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937

private[mica] case class RuneStorage499(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage499
  // Looking up a position with no entry gives EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  final override given ComponentKey[Concrete] = RuneStorage499.key

  override def readData(c: class_11368): Unit =
    // A missing "m" flag defaults to true, so the maps are cleared unless the data explicitly says
    // false.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    // Only a count equal to shift is read.
    c.method_71425("c", -1) match
      // Any other count, including the default -1 when "c" is absent, leaves the maps as they are.
      case RuneStorage499.shift =>
        val entries = for i <- 0L until RuneStorage499.shift yield {
          val k = c.method_71425(s"k$i", 0)
          val v = c.method_71424(s"v$i", 0)
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        }
        entries foreach {
          case (i, k, v, p) =>
            // unparsable identifiers are skipped
            Option(class_2960.method_12829(p)).foreach { r =>
              this.contents(k) = byHavingRegistry[Rune].method_63535(r)
            }
        }
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // positions grouped by rune, empty slots left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns: class_2960 =
        registryFor(byHavingRegistry[Rune]).method_10221(k)

      c.method_71469(s"499$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      // unpackLong splits each position in two, so index j in the h, d and four x arrays always
      // refers to the same position.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // A position missing from a side table contributes that map's default return value.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      // i counts runes, not positions, so each key suffix names one palette entry.
      i += 1
    }

private[mica] object RuneStorage499:
  /**
   * readData accepts only this entry count.
   */
  val shift: RuneShift = 499

  final given key: ComponentKey[RuneStorage499] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", s"runes499"), classOf[RuneStorage499])
