/*
 * Persists a per-world map from packed long positions to runes, plus four int maps keyed by the
 * same positions, as a component. writeData groups positions by rune and writes one palette slot
 * per rune: its identifier, its unpacked positions and their four heap values as parallel arrays.
 * readData may first clear all five maps. It then loads 196 position and rune-id pairs, but only
 * when the value under "c" equals the shift.
 */
package org.quaroro.eu.pool.mica

import Duck.mkMap
import RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.`map AsScala`

import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private[mica] case class RuneStorage196 (
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0:    Long2IntMap          = new Long2IntOpenHashMap,
  heap1:    Long2IntMap          = new Long2IntOpenHashMap,
  heap2:    Long2IntMap          = new Long2IntOpenHashMap,
  heap3:    Long2IntMap          = new Long2IntOpenHashMap,
) extends AbstractRuneStorage {
  // Lookups of absent positions yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage196

  override def readData(c: net.minecraft.storage.ReadView): Unit = {
    val m = c.method_71433("m", true)
    // When "m" reads true (also its fallback), all five maps are emptied so the load replaces
    // state; when false, loaded runes overwrite matching positions and the heaps keep their
    // values.
    if (m) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    val s = c.method_71425("c", -1)
    // only data written with this storage's shift is accepted
    s match {
      case RuneStorage196.shift =>
        for{
          i <- 0L until RuneStorage196.shift
          k =  c.method_71425( "k"+i,           0)
          v =  c.method_71424( "v"+i,           0)
          p =  c.method_71428(s"p"+v, emptyRuneKey.toString)
        } {
          val r = net.minecraft.util.Identifier.method_12829(p)
          // Option skips a null parse result, so an unparseable id leaves that position untouched.
          Option(r).foreach(id => contents(k) = byHavingRegistry.method_63535(id))
        }
      case _ => ()
    }
  }
  override def writeData(c: net.minecraft.storage.WriteView): Unit = {
    // positions grouped by the rune stored there
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // i is the palette slot, so the h, d and x arrays sharing the same i line up element by
    // element.
    var i = 0
    palette.foreach{ (k, v) =>
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469("196"+i, ns.method_12836())
      c.method_71469(   "p"+i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h"+i, h.toArray)
      c.method_71473("d"+i, l.toArray)
      // Heap values follow v's order; a rune at two positions gives four arrays of length two.
      val (p1, p2) = v.map(x => ( (heap0(x), heap1(x))
                                , (heap2(x), heap3(x)) )).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x"+i+"0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
  final override given ComponentKey[Concrete] = RuneStorage196.key
}
private[mica] object RuneStorage196 {
  val shift: RuneShift = 196
  /**
   * getOrCreate ties this key to the identifier built from "mica" and "runes196", and the class's
   * given uses it.
   */
  final given key: ComponentKey[RuneStorage196]
  = ComponentRegistry.getOrCreate(
    net.minecraft.util.Identifier.method_60655("mica", "runes196"),
    classOf                       [RuneStorage196])
}
