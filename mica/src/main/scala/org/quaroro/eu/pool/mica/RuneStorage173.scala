/*
 * Keeps a world's runes by packed long position, with four long-to-int heaps beside them, and
 * moves them through a component view under the companion's key. readData may clear all five maps,
 * then loads runes only when the stored "c" value matches shift. writeData groups positions by
 * rune and writes one numbered slot per rune, holding the rune id, positions and heap values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.given

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage173(
  val world:    World,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = Long2IntOpenHashMap(),
  val heap1: Long2IntMap = Long2IntOpenHashMap(),
  val heap2: Long2IntMap = Long2IntOpenHashMap(),
  val heap3: Long2IntMap = Long2IntOpenHashMap())
extends
  AbstractRuneStorage {

  // Absent positions read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage173

  override def readData(c: ReadView): Unit = {
    // If the flag is missing or true, all maps are cleared first; if it is false, the read entries
    // are merged over the current ones.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Only a stored value of 173 is handled; any other value, including the -1 fallback, reads
    // nothing.
    c.method_71425("c", -1) match {
      case RuneStorage173.shift =>
        // Entry i takes an int position from "k$i" and a value from "v$i", both defaulting to 0,
        // plus an id string from "p$v" that falls back to emptyRuneKey's text.
        def f(i: Long) = {
          val k = c.method_71425(s"k$i", 0)
          val v = c.method_71424(s"v$i", 0)
          val p = c.method_71428(s"p$v", emptyRuneKey.toString())
          (i, k, v, p)
        }
        for {
          (i, k, v, p) <- (0L until RuneStorage173.shift).map(f)
          // Option drops a null result, so an unparsable string adds no entry.
          r <- Option(class_2960.method_12829(p))
        } {
          contents.update(k, byHavingRegistry[Rune].method_63535(r))
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune; each palette slot gets the rune id, packed positions and heap values
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"173$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Heap values follow the order of the positions, so index j of every x array matches index j
      // of h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

  final override given ComponentKey[Concrete] = RuneStorage173.key
}
private[mica] object RuneStorage173 {
  val shift: RuneShift.RuneShift = RuneShift(173)
  /**
   * Registers the component under the "mica"/"runes173" id for this class.
   */
  given key: ComponentKey[RuneStorage173] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes173"), classOf[RuneStorage173])
}
