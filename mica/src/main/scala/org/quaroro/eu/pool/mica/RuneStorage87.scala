/*
 * Keeps a per-world component that maps long keys to runes, alongside four long-to-int side
 * tables, and registers it under a component key. readData can clear all five maps, then loads
 * entries only when a stored marker equals shift, resolving each identifier through the rune
 * registry. writeData groups keys by rune into palette slots, skips EmptyRune, and writes per slot
 * the identifier parts, the unpacked keys and the four side-table values.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.util.Identifier
import Defs.given
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import scala.collection.convert.ImplicitConversions.`map AsScala`

private[mica] object RuneStorage87 {
  final given key: ComponentKey[RuneStorage87] = ComponentRegistry.getOrCreate(
    Identifier.method_60655("mica", "runes87"), classOf[RuneStorage87])

  val shift: RuneShift.RuneShift = RuneShift(87)
}

private[mica] case class RuneStorage87(
  val world : World,
  val contents : Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0 : Long2IntMap = new Long2IntOpenHashMap(),
  val heap1 : Long2IntMap = new Long2IntOpenHashMap(),
  val heap2 : Long2IntMap = new Long2IntOpenHashMap(),
  val heap3 : Long2IntMap = new Long2IntOpenHashMap()
 ) extends AbstractRuneStorage {


  {
    // Missing keys read as EmptyRune instead of null, the same value writeData drops from the
    // palette.
    contents.defaultReturnValue(EmptyRune)
  }

  override type Concrete = RuneStorage87
  final override given ComponentKey[Concrete] = RuneStorage87.key

  override def readData(c: ReadView): Unit = {
     // The flag defaults to true, so an absent flag wipes every map before loading.
     if c.method_71433("m", true) then {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
     }

     // A missing marker reads as -1, so no entries load.
     c.method_71425("c", -1L) match {
        case RuneStorage87.shift =>
          (0L until RuneStorage87.shift)
          .map(i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p))
          .foreach{ (i, k,v,p) =>
            // A null parse result is skipped, leaving that key unset.
            Option(Identifier.method_12829(p)).foreach{ r =>
              contents(k) = byHavingRegistry[Rune].method_63535(r)
            }
          }
        case _ => ()
     }
  }
  override def writeData(c: WriteView): Unit = {

      // one palette entry per rune, holding all positions that carry it
      val palette = contents.groupMap(_._2)(_._1) - EmptyRune
      // Slot index makes the keys distinct, e.g. the second rune writes p1, h1, d1 and x10 to x13.
      var i = 0
      palette.foreach{case (k, v) =>
        val ns =
          registryFor[Rune].method_10221(k)
        c.method_71469(s"87${i}", ns.method_12836)
        c.method_71469(s"p${i}", ns.method_12832)
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473(s"h${i}", h.toArray)
        c.method_71473(s"d${i}", l.toArray)
        // Values follow v's order, so each x array aligns index by index with h and d.
        val (p1, p2) = v.map{ k => ((heap0.apply(k), heap1.apply(k)), (heap2.apply(k), heap3.apply(k)))}.unzip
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
