/*
 * Keeps a per-world map from long keys to Rune values, plus four long-to-int tables, as a
 * component under the key in the companion object. readData may first clear all five maps. It then
 * loads entries only when the stored count equals shift. writeData groups contents by rune, skips
 * EmptyRune, and writes one indexed block per distinct rune.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.mutable
import scala.collection.convert.ImplicitConversions.*
import net.minecraft.class_11372
import net.minecraft.class_11368
import java.{util => ju}
import it.unimi.dsi.fastutil.longs.{
  Long2IntMap,
  Long2IntOpenHashMap,
  Long2ObjectMap
}
import RuneStorage496.key

private[mica] case class RuneStorage496(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Lookups of absent keys return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage496
  override given ComponentKey[Concrete] = key
  override def readData(c: class_11368): Unit = {
    // The flag defaults to true, so data without "m" replaces the current state instead of merging
    // into it.
    if(c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Only a count equal to shift leads to loading; other values leave the maps as the optional
    // clear left them.
    val count = c.method_71425("c", -1)
    count match {
      case RuneStorage496.shift =>  
        val inter = for(i <- 0L until RuneStorage496.shift) yield {
          val k = c.method_71425 ("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          // The name is read by the value v, not by i, so several entries can share one name.
          val p = c.method_71428("p" + v, emptyRuneKey.toString())
          (i, k, v, p)
        }
        for((i, k, v, p) <- inter) {
          val t = class_2960.method_12829(p)
          // Unparseable names give null, which the Option skips, so k keeps its prior rune.
          Option(t).foreach(r => 
              contents(k) = byHavingRegistry[Rune].method_63535(r)
          )
        }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // Keys 1 and 5 holding the same rune give one palette entry listing both keys.
    val palette: Map[Rune, mutable.Iterable[java.lang.Long]] = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("496"+i, ns.method_12836())
      c.method_71469("p"+i,   ns.method_12832())
      // Position j in the "h", "d" and "x" arrays always refers to the same key.
      val (h, l) = v.map {unpackLong(_)}.unzip
      c.method_71473("h"+i, h.toArray)
      c.method_71473("d"+i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing entries come back as null and are written as 0
      c.method_71473("x"+i+"0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"3", x3.toArray.map(_.asInstanceOf[Int]))
      // Blocks are numbered from 0 in palette iteration order.
      i += 1
    }
  }
}

private[mica] object RuneStorage496 {
  import RuneShift.*
  val shift: RuneShift = RuneShift(496)
  given key: ComponentKey[RuneStorage496] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes496"),
    classOf[RuneStorage496]
  )
}
