/*
 * Stores a per-world map from long positions to Rune, defaulting to EmptyRune, plus four
 * long-to-int maps, and exposes it as a component under the "mica"/"runes48" key. readData can
 * clear all five maps, then loads entries only when "c" equals shift. writeData groups positions
 * by rune and writes, under indexed keys, each rune's identifier parts, its positions split in two
 * and the four heap values for every position.
 */
package org.quaroro.eu.pool.mica
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.world.World
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import RuneShift.RuneShift
import Duck.{*, given}
import net.minecraft.class_2960
import it.unimi.dsi.fastutil.longs.{Long2IntOpenHashMap, Long2IntMap, Long2ObjectMap}
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage48(
    world: World,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Missing positions read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage48
  override def readData(c: ReadView): Unit = {
    // Clearing first makes loaded entries replace current state instead of merging into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any "c" value other than 48, including the -1 fallback, loads nothing.
    c.method_71425("c", -1) match
      case RuneStorage48.shift =>
        for
          i <- 0L until RuneStorage48.shift
          // v picks which p entry names the rune, e.g. v3 = 7 reads p7.
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString())
        do
          // Option turns a null parse result into a skipped entry.
          Option(class_2960.method_12829(p)).foreach { r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
      case _ => ()
  }
  override def writeData(c: WriteView): Unit = {
    // Positions are grouped by rune, one palette entry per rune
    val palette =
      // Entries (1, A) and (2, A) become A -> [1, 2]; EmptyRune positions are dropped.
      contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette foreach { case (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"48$i", ns.method_12836())
      c.method_71469(
        s"p$i",
        ns.method_12832()
      )
      // Both halves stay index-aligned with the positions in v.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Absent keys yield fastutil's default of 0.
      val (p1, p2) = v
        .map { k =>
          ((heap0(k), heap1(k)), (heap2(k), heap3(k)))
        }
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
  final override given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage48.key
}
private[mica] object RuneStorage48 {
  /**
   * The only "c" value readData accepts, and its entry count.
   */
  val shift: RuneShift = 48
  given key: ComponentKey[RuneStorage48] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes48"),
      classOf[RuneStorage48]
    )
}
