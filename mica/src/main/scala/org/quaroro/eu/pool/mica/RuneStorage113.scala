/*
 * Holds a per-world map from packed long positions to runes, plus four int maps of extra values
 * per position, and moves it through Cardinal Components save data. readData can clear all five
 * maps before loading position-to-rune entries; writeData groups non-empty positions by rune and
 * writes each group's id, split positions and heap values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import Duck.given
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import scala.collection.convert.ImplicitConversions.*
import RuneShift.RuneShift

private[mica] case class RuneStorage113(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Looking up a position that has no entry returns EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage113

  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so data without it replaces the current state instead of merging
    // into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    end if
    c.method_71425("c", -1) match
      // Entries load only when the stored count equals shift; a missing count reads as -1 and
      // loads nothing.
      case RuneStorage113.shift =>
        (0L until RuneStorage113.shift)
          .map: i =>
            val k = c.method_71425(s"k$i", 0)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          .foreach: (_, k, _, p) =>
            val t = class_2960.method_12829(p)
            // Option skips an entry whose id string parses to null.
            Option(t).foreach: r =>
              contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()
    end match
  end readData

  override def writeData(c: class_11372): Unit =
    // group positions by rune, leaving out empty runes
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Each rune group gets one index suffix for all its keys; for example, group 0 writes p0, h0,
    // d0 and x00 to x03.
    var i = 0
    palette.foreach: (k, v) =>
      val ns = byHavingRegistry[Rune].registryFor.method_10221(k)
      c.method_71469(s"113$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // The heaps are read in the same position order as h and d, so index j in every x array
      // belongs to position j.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
  end writeData

  override given ComponentKey[Concrete] = RuneStorage113.key
end RuneStorage113

private[mica] object RuneStorage113:
  val shift: RuneShift = RuneShift(113)
  /**
   * Registered under mica:runes113.
   */
  given key: ComponentKey[RuneStorage113] = ComponentRegistry
    .getOrCreate(class_2960.method_60655("mica", "runes113"), classOf[RuneStorage113])
end RuneStorage113
