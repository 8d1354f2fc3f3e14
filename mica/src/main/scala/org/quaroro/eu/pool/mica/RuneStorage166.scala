/*
 * Keeps a per-world map from packed long positions to runes, plus four int maps keyed by the same
 * positions, and registers it as a component under the identifier mica:runes166. readData may
 * clear all five maps first, then restores entries only when the stored count equals shift.
 * writeData groups positions by rune, skips the empty rune, and writes per-rune identifier parts,
 * split positions and heap values as indexed arrays. The companion object holds the shift and the
 * component key.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import net.minecraft.class_1937

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import RuneShift.RuneShift
import scala.collection.convert.ImplicitConversions.*

private[mica]
case class RuneStorage166(world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap,
  ) extends AbstractRuneStorage:

  // Absent positions read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage166

  final override given ComponentKey[Concrete] = RuneStorage166.key

  override def readData(c: net.minecraft.storage.ReadView): Unit =
    // A missing m flag defaults to true, so the maps are cleared unless m is explicitly false.
    if c.method_71433("m", true) then
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()

    // the stored count has to match this storage's shift
    c.method_71425("c", -1) match
      case RuneStorage166.shift =>
        // Slot i gives position k, and v selects which p entry names the rune; a missing p falls
        // back to the empty rune key.
        for i <- 0L until RuneStorage166.shift; k = c.method_71425(s"k$i", 0); v = c.method_71424(s"v$i", 0); p = c.method_71428(s"p$v", emptyRuneKey.toString) do
          // Option drops a null parse result, so an unparseable identifier leaves that position
          // unset.
          Option(class_2960.method_12829(p)).foreach: t =>
            this.contents(k) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()

  override def writeData(c: net.minecraft.storage.WriteView): Unit =
    // positions grouped by rune; empty runes are not written
    val palette = this.contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"166$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // unpackLong splits each position into two halves, kept in the same order as v.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // A position missing from a heap map yields that map's default return value.
      val (p1, p2) = v.map: x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x$i" + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + "3", x3.toArray.map(_.asInstanceOf[Int]))
      // i numbers the rune groups, so every key written for one rune shares the same suffix.
      i += 1

private[mica]
object RuneStorage166:
  val shift: RuneShift = 166

  final given key: ComponentKey[RuneStorage166] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes166"), classOf[RuneStorage166])
