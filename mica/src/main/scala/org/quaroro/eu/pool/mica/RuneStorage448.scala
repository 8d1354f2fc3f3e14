/*
 * Keeps a per-world map from long positions to runes, plus four int tables keyed by the same
 * positions, and moves them to and from saved views. readData may clear all five maps before
 * loading, and writeData writes each rune's positions and heap values as aligned arrays.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift

import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}
import org.ladysnake.cca.api.v3.component.{ComponentRegistry, ComponentKey}
import net.minecraft.class_2960

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage448 {
  val shift: RuneShift = RuneShift(448)

  @annotation.nowarn("msg=unused") // It's not unused help
  given key: ComponentKey[RuneStorage448] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes448"), classOf[RuneStorage448])
}

private[mica] case class RuneStorage448(
  val world:     World,
  val contents:  Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0:     Long2IntMap = new Long2IntOpenHashMap,
  val heap1:     Long2IntMap = new Long2IntOpenHashMap,
  val heap2:     Long2IntMap = new Long2IntOpenHashMap,
  val heap3:     Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage {

  override type Concrete = RuneStorage448

  // Positions without an entry read as EmptyRune
  contents.defaultReturnValue(EmptyRune)

  final override given ComponentKey[Concrete] = RuneStorage448.key

  override def readData(c: ReadView): Unit = {
    // When "m" reads true, which is also its default, all five maps are emptied, so the load
    // replaces state instead of merging into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // Entries load only when "c" equals the companion's shift; any other value, including the -1
    // default, leaves the maps unchanged.
    c.method_71425("c", -1l) match {
      case RuneStorage448.shift =>
        for {
          i <- 0l until RuneStorage448.shift;
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        } {
          val t = class_2960.method_12829(p)
          // A null parse result skips that entry instead of storing it.
          Option(t).foreach(r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          )
        }
      case _ => ()
    }
  }

  // Writes one palette entry per distinct rune, with the positions and heap values holding it
  override def writeData(c: WriteView): Unit = {
    // EmptyRune is removed, so it is never written; for example, two positions on one rune and one
    // on another give i values 0 and 1.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach {
      case (k, v) =>
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469("448" + i, ns.method_12836)
        c.method_71469("p" + i, ns.method_12832)
        val (h, l) = v.map(unpackLong(_)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        // Heap values follow v's order, so each x array lines up index by index with the h and d
        // arrays.
        val (p1, p2) = v.map((x) => (
          (heap0(x), heap1(x)),
          (heap2(x), heap3(x))
        )).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
        i = i + 1
    }
  }

}
