/*
 * Keeps a world's runes keyed by packed long positions, along with four int side maps, and moves
 * them to and from saved data. readData can clear every map first, then fills contents from
 * indexed entries resolved through the rune registry, but only when the stored "c" value equals
 * shift. writeData groups positions by rune, drops EmptyRune, and writes each rune's id parts, its
 * split positions and its four side values under an index suffix.
 */
package org.quaroro.eu.pool.mica

import scala.language.implicitConversions
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import _root_.scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap, Long2ObjectOpenHashMap}

private[mica] case class RuneStorage100(
  val world: class_1937,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  val heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage() {
  override type Concrete = RuneStorage100
  // Absent positions read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  
  override def readData(c: class_11368): Unit = {
    // With "m" set (true by default), all five maps are emptied, so loaded entries replace the old
    // ones instead of merging with them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    c.method_71425("c", -1L) match {
      case RuneStorage100.shift => {
        
        for ((i, k, v, p) <- { 
          (0L until RuneStorage100.shift).map { i => 
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          }
        }) {
          // A null parse result is skipped by Option, so no entry is stored for it.
          for (r <- Option(class_2960.method_12829(p))) {
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        }
      }
      case _ => ()
    }
  }
  
  override def writeData(c: class_11372): Unit = {
    // each rune mapped to the packed positions that hold it
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    
    var i = 0
    for {
      (k, v) <- palette
    } {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("100" + i, ns.method_12836())
      
      c.method_71469("p" + i, ns.method_12832())
      
      // Each packed position splits into two halves, written as parallel arrays in the same order
      // as v.
      val (h, l) = (for (x <- v) yield x.unpackLong).unzip
      
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)      
      
      
      // The four side values follow the same position order as h and d.
      val (p1, p2) = (for (x <- v) yield ((heap0(x),heap1(x)), (heap2(x),heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      // The index follows the palette's iteration order.
      i += 1
    }
  }
  final override given ComponentKey[Concrete] = RuneStorage100.key
}
private[mica] object RuneStorage100 {
  val shift: RuneShift = RuneShift(100)
  given key: ComponentKey[RuneStorage100] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes100"), classOf[RuneStorage100])
}
