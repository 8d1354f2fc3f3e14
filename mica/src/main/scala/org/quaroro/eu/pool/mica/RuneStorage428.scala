/*
 * Keeps a per-world map from packed long positions to runes, plus four long-to-int side maps, and
 * moves them to and from a key-value view. readData may wipe all five maps, then loads entries
 * only when the stored "c" value equals shift. writeData groups positions by rune and writes each
 * group's identifier parts, unpacked positions and side-map values under keys suffixed with the
 * group's index.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import org.quaroro.eu.pool.mica.Duck.*
import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case
class RuneStorage428(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Lookups of absent positions through the map's own get return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage428
  final override given ComponentKey[Concrete] = RuneStorage428.key

  override def readData(c: ReadView): Unit = {
    // "m" set: drop all current state before loading
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    c.method_71425("c", -1L) match {
      // Matches only when the read value equals shift (428); any other value, including the -1
      // default, skips loading.
      case RuneStorage428.shift =>
        val xs = for (i <- 0L until RuneStorage428.shift) yield {
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          // The rune name is keyed by the value v, not by i.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v,p)
        }
        for ((i, k, v, p) <- xs;
             r <- Option(class_2960.method_12829(p))) 
          contents(k) = byHavingRegistry.method_63535(r)
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune, empty rune left out
    var palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469(s"428$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Side-map values keep v's order, so entry j of each x array matches entry j of h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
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
private[mica] object RuneStorage428 {
  val shift: RuneShift = 428
  final given key: ComponentKey[RuneStorage428] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes428"), classOf[RuneStorage428])
  
}
