/*
 * Keeps a per-world component that maps long keys to Rune values, alongside four long-to-int side
 * tables, and moves them to and from keyed stored data. Reading may first clear all five maps and
 * then loads numbered entries. Writing groups keys by rune into a numbered palette of arrays.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift
import Duck.{*, given}

import net.minecraft.{
  class_11368, class_11372, class_1937, class_2960
}
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry.getOrCreate

import it.unimi.dsi.fastutil.longs.{
  Long2IntMap, Long2ObjectMap, Long2IntOpenHashMap
}

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage573 {
  val shift: RuneShift = 573
  given key: ComponentKey[RuneStorage573] = getOrCreate(class_2960.method_60655("mica", "runes573"), classOf[RuneStorage573])

}
private[mica] case class RuneStorage573(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage {

  // Lookups of absent keys yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage573
  override given ComponentKey[Concrete] = RuneStorage573.key

  override def readData(c: class_11368): Unit = {
    // The "m" flag defaults to true, so the maps are cleared unless the data sets it false;
    // otherwise loaded entries merge into the existing ones.
    if (c.method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }
    // Entries load only when "c" equals shift; a missing "c" reads as -1, and nothing loads.
    c.method_71425("c", -1) match {
      case RuneStorage573.shift => {
        val ps = for (i <- 0L until RuneStorage573.shift) yield {
          val k = c.method_71425("k"+i, 0L)
          val v = c.method_71424("v"+i, 0)
          // The id is looked up under "p" plus the number v, defaulting to the empty rune's id.
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i,k,v,p)
        }
        ps.foreach { (i,k,v,p) =>
          // An id string that fails to parse is skipped, leaving that key unchanged.
          Option(class_2960.method_12829(p)) foreach {
            r => contents(k) = byHavingRegistry.method_63535(r)
          }
        }
      }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {

    // Inverts contents into rune to keys; keys holding EmptyRune get no palette entry.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469("573"+i, ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      val (h,l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Side-table values follow the same key order, so index j of every array refers to one key.
      val (p1, p2) = v.map {
        x => ((heap0(x), heap1(x)),
          (heap2(x), heap3(x)))
      }.unzip

      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip

      // missing entries come back as null and are stored as 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }

  }
}
