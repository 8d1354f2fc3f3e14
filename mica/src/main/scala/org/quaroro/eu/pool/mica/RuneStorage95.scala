/*
 * Saves and restores, as a Cardinality Components component keyed "mica:runes95", a map from
 * packed long positions to runes plus four per-position int maps. readData may clear all five maps
 * and then fills contents only when the stored count "c" equals shift, resolving each rune by
 * identifier through the rune registry. writeData groups positions by rune and writes, per rune
 * index, its identifier parts, split positions and the four heap values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960

private[mica] case class RuneStorage95(world: class_1937, contents: Long2ObjectMap[Rune] = Duck.mkMap(), heap0: Long2IntMap = Long2IntOpenHashMap(),
                                 heap1: Long2IntMap = Long2IntOpenHashMap(), heap2: Long2IntMap = Long2IntOpenHashMap(),
                                 heap3: Long2IntMap = Long2IntOpenHashMap()) extends AbstractRuneStorage:
  // Missing keys yield EmptyRune instead of null, which writeData then drops from its palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage95

  override def readData(c: class_11368): Unit =
    // With "m" true or absent, every map is emptied first; only an explicit false merges into
    // existing state.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear(); heap1.clear(); heap2.clear; heap3.clear()

    c.method_71425("c", -1L) match {
      // Stable-identifier pattern: entries load only when "c" equals shift, so the default -1
      // loads nothing.
      case RuneStorage95.shift =>
        val vs = for
          i <- 0L until RuneStorage95.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          // The rune id is keyed by the read value v, not by i, and defaults to the empty rune's
          // key.
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        yield (i, k, v, p)

        for (_, k, _, p) <- vs do
          // Unparsable identifiers come back as null and that entry is skipped.
          class_2960.method_12829(p) match
            case null =>
              ()
            case s =>
              contents.put(k, summon[class_2385[Rune]].method_63535(s))
      case _ => ()
    }

  override def writeData(c: class_11372): Unit =
    // Groups the stored positions by the rune they hold
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune](using byHavingRegistry).method_10221(k)

      c.method_71469(s"95$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      // Index j in each array refers to the same position throughout this rune's group.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Positions missing from a heap map read as that map's default return value.
      val (p1, p2) = v.map(x => ((heap0.apply(x), heap1.apply(x)), (heap2.apply(x), heap3.apply(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  override given ComponentKey[Concrete] = RuneStorage95.key

private[mica] object RuneStorage95:
  val shift: RuneShift.RuneShift = RuneShift(95)

  given key: ComponentKey[RuneStorage95] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes95"),
    classOf[RuneStorage95]
  )
