/*
 * Keeps a world's map from long keys to runes beside four long-to-int tables, and moves them
 * through saved views. readData may wipe all five maps, then loads indexed rune entries only when
 * the stored count equals the companion's shift of 373. writeData groups keys by rune into palette
 * slots and, for each slot, writes the rune's id parts, the unpacked keys and the four table
 * values for each key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.`map AsScala`

import org.ladysnake.cca.api.v3.component.ComponentKey

import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import Duck.*
import Rune.given

import RuneShift.RuneShift
private[mica] case class RuneStorage373(override val world: World,
                                        override val contents: Long2ObjectMap[Rune] = mkMap(),
                                        override val heap0: Long2IntMap = new Long2IntOpenHashMap,
                                        override val heap1: Long2IntMap = new Long2IntOpenHashMap,
                                        override val heap2: Long2IntMap = new Long2IntOpenHashMap,
                                        override val heap3: Long2IntMap = new Long2IntOpenHashMap,
                                       )extends AbstractRuneStorage {
  // Absent keys read as EmptyRune, which writeData drops from its palette.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage373

  final override given ComponentKey[Concrete] = RuneStorage373.key

  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so a view without it still resets every map before loading.
    if c.method_71433("m", true) then //clear flag
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    // Any other count, including the -1 default for a missing entry, loads nothing.
    c.method_71425("c", -1) match {
      case RuneStorage373.shift =>
        (for i <- 0L until RuneStorage373.shift yield {
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          // The id is looked up by the value index v, so several entries can share one id.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }).foreach({case (i, k, v, p) => {
          val t = class_2960.method_12829(p)
          Option(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))}})
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Inverts contents, e.g. {5->A, 9->A, 7->B} becomes {A->[5,9], B->[7]}.
    val palette = (contents.groupMap(_._2)(_._1) - EmptyRune)
    var i = 0
    palette.foreach({case (k, v) => {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"373$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // The h and d arrays stay index-aligned with the x arrays below.
      val (h, d) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", d.toArray)
      val (p1, p2) = v.map(l =>
        ((heap0(l), heap1(l)),
          (heap2(l), heap3(l)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing entries unbox to 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }})
  }
}
private[mica] object RuneStorage373 {
  val shift: RuneShift = 373
  given key: ComponentKey[RuneStorage373] = org.ladysnake.cca.api.v3.component.ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes373"), classOf[RuneStorage373])
}
