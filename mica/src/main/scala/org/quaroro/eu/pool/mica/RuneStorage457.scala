/*
 * Keeps a per-world map from long positions to runes, plus four int tables keyed by the same
 * positions, and copies them to and from save views. readData loads entries only when the stored
 * count equals shift. writeData groups positions by rune and writes each group under keys suffixed
 * with its index.
 */
package org.quaroro.eu.pool.mica

import Duck.given
import Rune.given
import RuneShift.RuneShift

import net.minecraft.class_2960
import net.minecraft.registry.Registry
import net.minecraft.storage.{ ReadView, WriteView }
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ ComponentKey, ComponentRegistry }

import it.unimi.dsi.fastutil.longs.{ Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap }

import scala.jdk.CollectionConverters.*

private[mica] case class RuneStorage457(world: World, override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(), heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(), heap3: Long2IntMap = new Long2IntOpenHashMap())
extends AbstractRuneStorage:

  // Lookups of absent positions return EmptyRune instead of null, and writeData then drops that
  // rune from its palette.
  contents defaultReturnValue EmptyRune

  override type Concrete = RuneStorage457
  override def readData(c: ReadView): Unit =
    // Old entries are cleared only when the "m" flag reads true; otherwise loaded entries are
    // added to the current ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()

    // The default of -1 is ignored, so data without "c" loads nothing; only a count of
    // exactly 457 is read.
    val count = c.method_71425("c", -1L)
    count: @annotation.switch match
      case RuneStorage457.shift =>
        for
          i <- 0L until RuneStorage457.shift
          k = c.method_71425(f"k$i", 0)
          v = c.method_71424(f"v$i", 0)
          // The identifier key is built from v, and a missing identifier falls back to the empty
          // rune key.
          p = c.method_71428(f"p$v", emptyRuneKey.toString)
        do Option(class_2960.method_12829(p)).foreach: r =>
          // A null parse result becomes an empty Option, so that entry is skipped.
          contents.asScala(k) = summon[Registry[Rune]].method_63535(r)
      case _ => ()
  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, empty runes left out
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(f"457$i", ns.method_12836())
      c.method_71469(f"p$i", ns.method_12832())
      // unpackLong splits each position into two parts kept in parallel arrays, so index j in "h"
      // and "d" belongs to one position.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(f"h$i", h.toArray)
      c.method_71473(f"d$i", l.toArray)

      val (p1, p2) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // A heap value read as null is written as 0.
      c.method_71473(f"x${i}0", x0.toArray.map(x => if x eq null then 0 else x.intValue))
      c.method_71473(f"x${i}1", x1.toArray.map(x => if x eq null then 0 else x.intValue))
      c.method_71473(f"x${i}2", x2.toArray.map(x => if x eq null then 0 else x.intValue))
      c.method_71473(f"x${i}3", x3.toArray.map(x => if x eq null then 0 else x.intValue))
      // All keys written for one rune share this index.
      i += 1

  override lazy final given ComponentKey[Concrete] = RuneStorage457.key
private[mica] object RuneStorage457:
  final lazy given key: ComponentKey[RuneStorage457] =
    ComponentRegistry getOrCreate (class_2960.method_60655("mica", "runes457"), classOf[RuneStorage457])
  /**
   * readData compares the stored count against this value.
   */
  val shift: RuneShift = RuneShift(457)
end RuneStorage457
