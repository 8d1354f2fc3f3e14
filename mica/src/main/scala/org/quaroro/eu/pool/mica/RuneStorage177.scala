/*
 * Keeps a map from long keys to runes, plus four long-to-int side tables, as a component
 * registered under mica:runes177. readData can first clear all five maps; then, only when the
 * value under "c" equals shift, it reads shift key/index pairs and resolves each index's
 * identifier through the rune registry into contents. writeData groups keys by rune and skips the
 * empty rune. For each remaining rune, under a running index, it writes the rune's identifier and
 * aligned arrays of unpacked keys and side-table values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2960
import net.minecraft.world.World

import scala.collection.convert.ImplicitConversions.*
import net.minecraft.storage.{ReadView, WriteView}
import RuneShift.RuneShift

import scala.language.implicitConversions

private[mica] case class RuneStorage177(world: World, contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](), heap0: Long2IntMap = new Long2IntOpenHashMap, heap1: Long2IntMap = new Long2IntOpenHashMap, heap2: Long2IntMap = new Long2IntOpenHashMap, heap3: Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage {
  override type Concrete = RuneStorage177
  import RuneStorage177.key

  final override given ComponentKey[Concrete] = key

  // Absent keys read as EmptyRune rather than null, so lookups never need a null check.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // The side tables are only cleared here and are never refilled by readData.
    if (c.method_71433("m", true)) { // clear = true default
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()
    }
    def s(i: Long) = i.toString

    c.method_71425("c", -1) match {
      case RuneStorage177.shift =>
        (0L until RuneStorage177.shift)
          .map { i =>
            val k = c.method_71425("k"+s(i), 0L)
            val v = c.method_71424("v"+s(i), 0)
            (i, k, v, c.method_71428(s"p$v", emptyRuneKey.toString()))
          }
          .foreach { case (_, k, _, p) =>
            // Identifiers that fail to parse to null are skipped and leave the key unchanged.
            Option(class_2960.method_12829(p)) foreach { r =>
              contents(k) = byHavingRegistry[Rune].method_63535(r)
            }
          }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Removing EmptyRune means keys explicitly holding the empty rune are not written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"177$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // The key arrays and the four x arrays all derive from the same v order, so index j in each
      // refers to the same key.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing values are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
}
private[mica] object RuneStorage177:
  /**
   * readData accepts only a "c" of exactly 177 and then reads entries 0 to 176.
   */
  val shift: RuneShift = 177
  given key: ComponentKey[RuneStorage177] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes177"), classOf[RuneStorage177])
