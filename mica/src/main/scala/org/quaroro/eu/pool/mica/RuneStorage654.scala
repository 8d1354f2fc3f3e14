/*
 * Stores runes per world in a map keyed by packed long positions, with four int side tables keyed
 * the same way, registered as the mica:runes654 component. readData may clear all maps, then
 * rebuilds runes from indexed entries only when "c" equals the shift constant. writeData groups
 * positions by rune and writes each non-empty rune's identifier, split positions and side values
 * under one shared index.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Duck.mkMap
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage654(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage654

  override given ComponentKey[Concrete] = RuneStorage654.key

  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit = {
    // "m" defaults to true, so data without it replaces all five maps; only an explicit false
    // keeps existing entries.
    if c.method_71433("m", true) then {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // The loop counts i from 0 up to the shift constant; p is looked up by the value v, not by i,
    // and falls back to the empty rune's key.
    c.method_71425("c", -1L) match {
      case RuneStorage654.shift =>
        (0L until RuneStorage654.shift)
          .map(i =>
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          )
          .foreach { case (_, k, _, p) =>
            val t = class_2960.method_12829(p)
            // A null identifier skips the entry, leaving any rune already at k.
            Option(t).foreach { r =>
              contents(k) = byHavingRegistry[Rune].method_63535(r)
            }
          }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // Packed positions of each non-empty rune
    val palette = contents
      .groupMap(_._2)(_._1)
      .-(EmptyRune)

    // Every key family below shares i, so entry i's name, positions and side values line up.
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)

      c.method_71469(s"654$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      // The h and d arrays keep v's position order.
      val (h, l) = v.map(unpackLong(_)).unzip

      c.method_71473(s"h$i", h.toArray)

      c.method_71473(s"d$i", l.toArray)

      val (p1, p2) = v
        .map { x =>
          ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
        }
        .unzip

      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip

      // Index j of each x array matches index j of h and d; null side values are written as 0.
      c.method_71473(s"x${i}0", x01.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}1", x11.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}2", x21.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}3", x31.toArray.map(x => if x == null then 0 else x.intValue))

      i += 1
    }
  }
}

private[mica] object RuneStorage654 {
  val shift: RuneShift = RuneShift(654)

  given key: ComponentKey[RuneStorage654] = ComponentRegistry
    .getOrCreate(class_2960.method_60655("mica", "runes654"), classOf[RuneStorage654])
}
