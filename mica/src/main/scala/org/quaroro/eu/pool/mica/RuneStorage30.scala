/*
 * Keeps a per-world component that maps packed long positions to runes, plus four int side tables
 * keyed by the same longs. Loading can clear all five maps first; then, only when the stored c
 * value equals 30, it reads 30 indexed key/value slots and resolves each to a rune through a
 * palette string. Saving groups positions by rune, drops empty runes, and for each palette index
 * writes the rune's namespace and path, the unpacked halves of each position, and the four
 * side-table values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import net.minecraft.class_2960 as ResourceLocation
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import Duck.*

import RuneShift.*

private[mica] case class RuneStorage30
(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage30
  final override given ComponentKey[Concrete] = RuneStorage30.key
  // Positions that are not in the map read back as EmptyRune rather than null, and writeData drops
  // that group.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // The m flag defaults to true, so a view that lacks it replaces the maps instead of merging
    // into them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    c.method_71425("c", -1L) match
      case RuneStorage30.shift =>
        0L.until(RuneStorage30.shift).
          map { (i: Long) =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            // the palette entry is looked up by the value index, not by i
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          }.
          foreach { (pair: (Long, Long, Int, String)) => pair match
            case (i, k, v, p) =>
              val t = ResourceLocation.method_12829(p)
              // A null parse result is skipped through Option, which leaves that key unset.
              Option(t).foreach { r => contents.update(k, byHavingRegistry.method_63535(r)) }
          }
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // For example, {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}; the index i follows this map's
    // iteration order.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i: Int = 0
    for (k, v) <- palette do
      val ns = byHavingRegistry.registryFor.method_10221(k)
      c.method_71469("30" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // These values are collected in the same order as h and d, so index j in every array refers
      // to the same position.
      val (p1, p2) = v.map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

private[mica] object RuneStorage30:
  /**
   * Serves as both the expected c marker and the number of slots read.
   */
  val shift: RuneShift = 30
  final given key: ComponentKey[RuneStorage30] = ComponentRegistry.getOrCreate(ResourceLocation.method_60655("mica", "runes30"), classOf[RuneStorage30])
