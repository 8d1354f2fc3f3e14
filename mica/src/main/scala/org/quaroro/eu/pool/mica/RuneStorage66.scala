/*
 * Stores runes keyed by packed long positions for one world and moves them to and from a persisted
 * component through readData and writeData. A companion object supplies the constant 66 and the
 * component key that the given instance returns. writeData groups positions by rune, and readData
 * only loads when the stored count matches that constant.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

/**
 * contents maps packed positions to runes, and the four heap maps hold per-position integers that
 * writeData emits beside each rune group.
 */
private[mica] case class RuneStorage66(
    val world: class_1937,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    val heap0: Long2IntMap = new Long2IntOpenHashMap(),
    val heap1: Long2IntMap = new Long2IntOpenHashMap(),
    val heap2: Long2IntMap = new Long2IntOpenHashMap(),
    val heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage66
  // Positions that were never set look up as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: class_11368): Unit =
    // With the "m" flag set, or absent since it defaults to true, all five maps are emptied before
    // reading.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Entries load only when "c" equals shift, for example 66, which gives indices 0 to 65; any
    // other value, including the missing default -1, reads nothing.
    c.method_71425("c", -1L) match
      case RuneStorage66.shift =>
        for
          i <- 0L until RuneStorage66.shift
          kk = c.method_71425("k" + i, 0L)
          vv = c.method_71424("v" + i, 0)
          pp = c.method_71428("p" + vv, emptyRuneKey.toString)
        do
          val t = class_2960.method_12829(pp)
          // Strings that do not parse as identifiers give null and are skipped.
          if t != null then contents(kk) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()
  override def writeData(c: class_11372): Unit =
    // positions grouped by rune, without the empty rune
    val palette = contents
      .groupMap(_._2)(_._1)
      .-(EmptyRune)

    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("66" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)

      // Each packed position is split into two values, stored as parallel arrays "h" and "d".
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Positions missing from a heap map yield that map's default return value.
      val (p1, p2) = v.map(t => ((heap0(t), heap1(t)), (heap2(t), heap3(t)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x))
      i += 1
  override final given ComponentKey[Concrete] = RuneStorage66.key
private[mica] object RuneStorage66:
  val shift: RuneShift = 66
  /**
   * Registered under the identifier mica:runes66.
   */
  final given key: ComponentKey[RuneStorage66] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes66"), classOf[RuneStorage66])
