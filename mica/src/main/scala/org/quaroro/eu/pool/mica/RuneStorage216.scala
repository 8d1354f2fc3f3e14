/*
 * Persists a world's rune placements, stored as a map from packed long positions to runes plus
 * four per-position int maps, through a registered component key. readData optionally clears
 * everything, then reads up to shift position/id pairs when the stored count matches shift.
 * writeData groups positions by rune and writes one indexed block of arrays per rune.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import net.minecraft.class_1937
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage216(
  override val world: class_1937,
  override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  override val heap0: Long2IntMap = new Long2IntOpenHashMap,
  override val heap1: Long2IntMap = new Long2IntOpenHashMap,
  override val heap2: Long2IntMap = new Long2IntOpenHashMap,
  override val heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
  // Missing positions then read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage216
  final override lazy given ComponentKey[Concrete] = RuneStorage216.key

  override def readData(c: class_11368): Unit =
    // A missing "m" flag defaults to true, so the stored data replaces the old state rather than
    // merging with it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    (for {
      // Only a stored count equal to shift matches; any other value, including the -1 default,
      // reads nothing.
      x <- c.method_71425("c", -1L) match
        case RuneStorage216.shift => 0L until RuneStorage216.shift
        case _ => Nil
      k = c.method_71425(s"k$x", 0)
      v = c.method_71424(s"v$x", 0)
      // The id string is keyed by v, not x, so several positions can share one stored id.
      p = c.method_71428(s"p$v", emptyRuneKey.toString)
    } yield (x, k, v, p)).foreach: (i, k, v, p) =>
      val t = class_2960.method_12829(p)
      // Option turns a null parse result into None, so that position is left unchanged.
      Option(t).foreach: r =>
        contents.update(k, byHavingRegistry method_63535 r)

  override def writeData(c: class_11372): Unit = {
    // positions grouped by rune; the empty rune is not written
    val palette = contents.groupMap((k, v) => v)((k, v) => k) - EmptyRune
    // Each rune gets the next index, so suffixes follow the palette's iteration order.
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor(byHavingRegistry) method_10221 k
      c.method_71469(s"${RuneStorage216.shift.toString}$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      // unpackLong splits each position into a pair, written as two parallel arrays in the same
      // order as v.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Element j of every array belongs to the same position; a position absent from a heap gets
      // that map's default value.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.toInt))
      c.method_71473(s"x${i}1", x1.toArray.map(_.toInt))
      c.method_71473(s"x${i}2", x2.toArray.map(_.toInt))
      c.method_71473(s"x${i}3", x3.toArray.map(_.toInt))

      i += 1

  }

private[mica] object RuneStorage216:
  /**
   * Used as the read count, a write-key prefix and part of the component id.
   */
  val shift: RuneShift = 216

  final lazy given key: ComponentKey[RuneStorage216] = ComponentRegistry getOrCreate
    (class_2960 method_60655 ("mica", s"runes${RuneStorage216.shift.toString}"), classOf[RuneStorage216])
