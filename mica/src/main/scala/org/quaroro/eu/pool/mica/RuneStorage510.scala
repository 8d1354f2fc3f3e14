/*
 * Keeps a map from long keys to runes, plus four integer maps keyed the same way, and saves and
 * loads them as a component attached to a world. readData may first clear all five maps, and it
 * loads entries only when the stored "c" value matches shift. writeData groups keys by rune and
 * writes each group's keys and heap values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift._

import net.minecraft.world._
import net.minecraft.util.Identifier

import it.unimi.dsi.fastutil.longs._

import scala.collection.convert.ImplicitConversions._

import org.ladysnake.cca.api.v3.component._
import net.minecraft.storage._

private[mica] case class RuneStorage510(
    val world: World, 
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(), 
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(), 
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
  ) extends AbstractRuneStorage {


  // Lookups of absent keys yield EmptyRune rather than null, and writeData drops the EmptyRune
  // group.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage510

  override def readData(c: ReadView): Unit = {
    // "m" defaults to true, so a view without it clears everything; false merges loaded entries
    // into the current contents.
    if (c.method_71433("m", true)) {
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()
    }
    
    // A missing "c" reads as -1, which does not match shift, so nothing is loaded.
    c.method_71425("c", -1L) match {
      case RuneStorage510.shift =>
        for {
          i <- 0L until RuneStorage510.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString())
        } {
          // tryParse gives null for a malformed id, and the Option skips that entry.
          val t = Identifier.tryParse(p)
          Option(t) foreach { t =>
            this.contents(k) = byHavingRegistry[Rune].method_63535(t)
          }
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // For example, {1→A, 2→A, 3→EmptyRune} becomes {A→[1, 2]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("510" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Each key is split by unpackLong into two parts, stored as the arrays "h" and "d" in key
      // order.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Heap values follow the same key order, so index j of each x array belongs to key j.
      val (p1, p2) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing entries come back as null and are stored as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else (x: Int)))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else (x: Int)))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else (x: Int)))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else (x: Int)))
      i = i + 1
    }
  }

  override given ComponentKey[Concrete] = RuneStorage510.key
}

private[mica] object RuneStorage510 {

  val shift: RuneShift = 510
  
  given key: ComponentKey[RuneStorage510] = ComponentRegistry.getOrCreate(
    Identifier.of("mica", "runes510"), classOf[RuneStorage510])
}
