/*
 * Holds a map from packed long positions to runes, plus four int maps keyed by the same positions,
 * and moves them through read and write views. Writing groups positions by rune into indexed
 * palette entries, each storing the rune's identifier and parallel arrays of positions and int
 * values. Reading may first clear all five maps, then loads runes only when the stored count
 * equals the companion's shift constant.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions._

import it.unimi.dsi.fastutil.longs._

import net.minecraft.storage._
import net.minecraft.world._

import org.ladysnake.cca.api.v3.component._

import Duck._

private[mica] case class RuneStorage347 (
  world: World,
  contents:Long2ObjectMap[Rune] = mkMap(),
  heap0:Long2IntMap = new Long2IntOpenHashMap(),
  heap1:Long2IntMap = new Long2IntOpenHashMap(),
  heap2:Long2IntMap = new Long2IntOpenHashMap(),
  heap3:Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Absent positions read back as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage347
  
  override
  def readData(c:ReadView):Unit = {
    // The flag defaults to true, so a view lacking it replaces the contents instead of merging
    // into them.
    if(c.method_71433("m", true)) {
        contents.clear
        heap0.clear
        heap1.clear
        heap2.clear
        heap3.clear
    }

    // Any stored count other than 347, including the -1 default when absent, reads no entries.
    c.method_71425("c", -1) match {
      case RuneStorage347.shift => {
        // Each entry's identifier is looked up by "p" plus its stored int, so several entries can
        // share one palette string.
        val xs = for(i <- 0l until RuneStorage347.shift) yield {
          val k = c.method_71425("k"+i, 0l)

          val v = c.method_71424("v"+i, 0)
          val p = c.method_71428("p"+v, emptyRuneKey.toString)

          (i, k, v, p)
        }

        for ((i, k, v, p) <- xs) {
          val t = net.minecraft.class_2960.method_12829(p)
          // An identifier that fails to parse gives null, and the entry is skipped.
          Option(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
        }
      }
      case _ => ()
    }
  }
  
  override
  def writeData(c:WriteView):Unit = {
      // positions grouped by rune, one palette entry per rune
      val palette = contents.groupMap(_._2)(_._1) - EmptyRune

      {
          // With contents {1→A, 2→A, 3→B}, one rune gets an index with positions [1,2] and the
          // other an index with [3]; which rune gets which index follows map iteration order.
          var i = 0
          for((k, v) <- palette) {
              val ns = registryFor[Rune].method_10221(k)
              c.method_71469(s"347$i", ns.method_12836)
              c.method_71469(s"p$i", ns.method_12832)

              {
                  // The two halves are stored as parallel arrays, aligned index for index with the
                  // x arrays below.
                  val (h, l) = v.map(unpackLong(_)).unzip

                  c.method_71473(s"h$i", h.toArray)
                  c.method_71473(s"d$i", l.toArray)
              }

              {
                  val (p1, p2) = v.map(x => {
                        ((this.heap0(x), this.heap1(x)), (this.heap2(x), this.heap3(x)))
                    }).unzip

                  val (x0, x1) = p1.unzip
                  val (x2, x3) = p2.unzip

                  c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
                  c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
                  c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
                  c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
              }
              i += 1
          }
      }
  }
    
  override final
  given ComponentKey[Concrete] = RuneStorage347.key
}

private[mica]
object RuneStorage347 {
  val shift: RuneShift.RuneShift = RuneShift(347)

  final given key:ComponentKey[RuneStorage347] = ComponentRegistry.getOrCreate(net.minecraft.class_2960.method_60655("mica", "runes347"), classOf[RuneStorage347])
}
