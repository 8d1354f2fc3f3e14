/*
 * Holds, for one world, a map from long keys to runes plus four long-to-int side tables keyed the
 * same way, and moves them to and from saved data. Reading may first clear all five maps, then
 * fills runes only when the stored marker equals the companion's shift of 338, resolving each
 * stored string through the rune registry. Writing groups keys by rune, skips empty runes, and
 * stores each rune's identifier parts, split keys and side-table values as parallel arrays under
 * that rune's index.
 */
package org.quaroro.eu.pool
package mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_1937
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2385
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372

import scala.collection.convert.ImplicitConversions.*

import RuneShift.RuneShift

import Duck.mkMap

private[mica] case class RuneStorage338(
  override val world: class_1937,
  override val contents: Long2ObjectMap[Rune] = mkMap[Rune](),
  override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage338

  // Absent keys read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  final override given ComponentKey[Concrete] = RuneStorage338.key

  override def readData(c: class_11368): Unit = {
    // The flag defaults to true, so data without it replaces the current state instead of merging
    // into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0 .clear()
      heap1 .clear()
      heap2 .clear()
      heap3 .clear()
    }
    (c.method_71425("c", -1L)) match {
      // Any other marker, including the -1 default when none is stored, leaves contents unchanged.
      case RuneStorage338.shift =>
        for {
          i <- 0L until RuneStorage338.shift
          k = c.method_71425(s"k${i}", 0)
          v = c.method_71424(s"v${i}", 0)
          p = c.method_71428(s"p${v}", emptyRuneKey.toString)
        } {
          val t = class_2960.method_12829(p)
          // A null parse result is skipped by Option, leaving key k unset.
          Option(t).foreach { r =>
            contents(k) = summon[class_2385[Rune]].method_63535(r)
          }
        }
      case _ =>
    }
  }

  override def writeData(c: class_11372): Unit = {
    // rune -> positions holding it, without empty runes
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    for {
      (k, v) <- palette
    } {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"338${i}", ns.method_12836)
      c.method_71469(s"p${i}", ns.method_12832)
      // unpackLong splits each key into two values, so index j in the h, d and x arrays always
      // describes the same key.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)
      val (p1, p2) = v.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x))).unzip
      val (p00, p01) = p1.unzip
      val (p10, p11) = p2.unzip
      // Values read from a side table as null are written as 0.
      c.method_71473(s"x${i}0", p00.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}1", p01.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}2", p10.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}3", p11.toArray.map(x => if (x == null) 0 else x.intValue))
      // Index i counts only non-empty runes, so written indices run from 0 with no gaps.
      i = i + 1
    }
  }
}

private[mica] object RuneStorage338 {
  /**
   * readData loads entries only when the stored marker equals this value.
   */
  val shift: RuneShift = 338

  final given key: ComponentKey[RuneStorage338] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes338"), classOf[RuneStorage338])
}
