/*
 * Keeps a world-attached component that maps packed long positions to runes, plus four int tables
 * keyed by the same positions. readData can clear every map, then loads runes only when the stored
 * count equals the shift value, resolving each stored identifier through the rune registry.
 * writeData groups positions by rune into an indexed palette. For each palette entry it writes the
 * identifier parts, the unpacked position halves and the four table values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage702 {
  val shift: RuneShift.RuneShift = RuneShift(702)
  final given key: ComponentKey[RuneStorage702] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes702"),
    classOf[RuneStorage702]
  )
}

private[mica] case class RuneStorage702(
    world:         World,
    contents:      Long2ObjectMap[Rune]   = Duck.mkMap[Rune](),
    heap0:         Long2IntMap            = new Long2IntOpenHashMap,
    heap1:         Long2IntMap            = new Long2IntOpenHashMap,
    heap2:         Long2IntMap            = new Long2IntOpenHashMap,
    heap3:         Long2IntMap            = new Long2IntOpenHashMap,
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage702
  final override given ComponentKey[Concrete] = RuneStorage702.key
  // Lookups of absent positions yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so data lacking it replaces the state instead of merging into it.
    if c.method_71433("m", true) then {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // A missing count reads as -1; unless that equals the shift, nothing is loaded.
    c.method_71425("c", -1L) match {
      case RuneStorage702.shift =>
        (0L until RuneStorage702.shift)
          .map { i =>
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          }.foreach { (i, k, v, p) =>
            val t = class_2960.method_12829(p)
            // Option skips identifiers that parse to null, so such a position stays unset.
            Option(t).foreach { r => contents(k) = byHavingRegistry[Rune].method_63535(r) }
          }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // rune -> packed positions holding it, empty runes left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // The index i is the palette's iteration position and ties that entry's keys together.
    palette.zipWithIndex.foreach { case ((k, v), i) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"${RuneStorage702.shift}$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map { k => (heap0(k), heap1(k)) -> (heap2(k), heap3(k)) }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null entries become 0, so each array keeps one slot per position, aligned with the h and d
      // arrays.
      c.method_71473(s"x${i}0", x0.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map[Int](x => if x == null then 0 else x))
    }
  }
}
