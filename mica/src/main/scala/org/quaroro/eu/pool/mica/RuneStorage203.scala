/*
 * Holds a per-world map from packed long positions to Rune values, plus four position-to-int
 * tables, as a registered component. readData may clear all five maps, then fills contents from
 * indexed keys. writeData groups positions by rune and writes each group's identifier, split
 * positions and four table values under one index suffix.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap as Mapped}
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*
import Duck.mkMap

private[mica] object RuneStorage203:
  given key: ComponentKey[RuneStorage203] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes203"), classOf[RuneStorage203])
  val shift: RuneShift.RuneShift = RuneShift(203)

private[mica] case class RuneStorage203(
  world: class_1937,
  contents: Mapped[Rune] = mkMap[Rune](),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Absent positions then read as EmptyRune rather than null, which writeData relies on when it
  // drops EmptyRune.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage203

  override given ComponentKey[Concrete] = RuneStorage203.key

  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so a missing "m" clears every map. Only an explicit false merges
    // loaded entries into the current ones.
    if c.method_71433("m", true)
    then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Entries load only when "c" equals shift. The default -1 or any other value leaves the maps
    // unchanged.
    c.method_71425("c", -1) match
      case RuneStorage203.shift =>
        for
          i <- 0L until RuneStorage203.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do
          // method_12829 returns null for an unparsable identifier, so that entry is skipped.
          val t = class_2960.method_12829(p)
          if t != null
          then contents(k) = summon[HasRegistry[Rune]].method_63535(t)
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // positions grouped by rune, without the empty rune
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = summon[HasRegistry[Rune]].registryFor.method_10221(k)
      c.method_71469(s"203$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // unpackLong splits each position into two parts, stored as parallel arrays.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // A position missing from a heap map yields that map's default return value, 0 unless
      // changed.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(x => x.asInstanceOf[Int]))
      // One index per rune keeps all of that rune's keys on the same suffix.
      i += 1
    }
