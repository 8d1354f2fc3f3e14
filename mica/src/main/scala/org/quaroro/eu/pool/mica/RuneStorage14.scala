/*
 * Holds a world's long-keyed rune map plus four long-to-int side maps, and moves them through
 * component save data. Reading may first clear all five maps, then loads entries only when the
 * stored version matches. Writing groups keys by rune into a palette and stores, per palette
 * index, the rune's identifier, its unpacked keys and the four side-map values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.given

import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

private[mica] case class RuneStorage14(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage {
  {
    // Absent keys read back as EmptyRune rather than null, so lookups need no null check.
    contents.defaultReturnValue(EmptyRune)
  }

  override type Concrete = RuneStorage14
  override given ComponentKey[Concrete] = RuneStorage14.key

  override def readData(c: ReadView) = {
    // A missing or true m flag replaces the stored state; false merges loaded entries over it.
    if (c.method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }

    // only the format version 14 is understood; any other value is ignored
    c.method_71425("c", -1) match {
      case RuneStorage14.shift => {
        for {
          i <- 0L until RuneStorage14.shift
          k = c.method_71425(s"k${i}", 0L)
          v = c.method_71424(s"v${i}", 0)
          // The path is looked up by the entry's value, not its index, falling back to the empty
          // rune's identifier.
          p = c.method_71428(s"p${v}", emptyRuneKey.toString)
        } {
          // A null parse result skips the entry instead of failing the read.
          Option(class_2960.method_12829(p)).foreach { r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        }
      }
      case _ => {}
    }
  }

  override def writeData(c: WriteView) = {
    // Keys holding EmptyRune are dropped; e.g. keys 5 and 9 holding one rune become one entry
    // mapping that rune to [5, 9].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"14${i}", ns.method_12836)
      c.method_71469(s"p${i}", ns.method_12832)

      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)

      // Keys missing from a side map give that map's default value, so all arrays match the key
      // count.
      val (p1, p2) =
        v
          .map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
          .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
}
private[mica] object RuneStorage14 {
  val shift: RuneShift.RuneShift = RuneShift(14);
  given key: ComponentKey[RuneStorage14] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes14"),
      classOf[RuneStorage14],
    )
}
