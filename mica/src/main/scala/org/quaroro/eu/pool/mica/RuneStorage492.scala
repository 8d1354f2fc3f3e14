/*
 * Keeps a per-world map from long keys to Rune values, plus four int maps on the same keys, as a
 * registered component. readData clears all five maps when the "m" flag check passes, then loads
 * entries only when the "c" count equals 492. writeData groups keys by rune and drops EmptyRune.
 * For each remaining rune it writes the identifier's namespace and path, the keys split by
 * unpackLong into two arrays, and four parallel arrays of heap values.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import scala.collection.convert.ImplicitConversions.*
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

private[mica] case class RuneStorage492(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  import RuneStorage492.key

  override type Concrete = RuneStorage492

  override given ComponentKey[Concrete] = key

  override def readData(c: class_11368): Unit = {
    if(c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any count other than 492, including the -1 default when "c" is absent, reads nothing.
    c.method_71425("c", -1) match {
      case RuneStorage492.shift =>
        for {
          i <- 0L until RuneStorage492.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          // The path is looked up by the value v, so several entries can share one slot; an absent
          // slot falls back to emptyRuneKey.
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        } Option(class_2960.method_12829(p)).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
      case _ => ()
    }
  }

  def writeData(c: class_11372): Unit = {
    // For example, {1->A, 2->A, 3->EmptyRune} becomes {A->[1,2]}, so key 3 is never written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for((k,v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"492$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries come back as null and are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      // Each rune gets its own suffix, in the map's iteration order.
      i += 1
    }
  }
}

private[mica] object RuneStorage492 {
  val shift: RuneShift = 492
  given key: ComponentKey[RuneStorage492] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes492"), classOf[RuneStorage492])
}
