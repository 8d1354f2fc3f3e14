/*
 * Keeps a world-bound map from long keys to runes, plus four int side tables keyed by the same
 * longs, as a registered component. readData may clear everything, then loads runes only when the
 * stored "c" value matches the companion's shift. writeData groups keys into one palette entry per
 * rune and writes each entry's keys and side-table values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

private[mica] case class RuneStorage370
(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  import org.quaroro.eu.pool.mica.{*, given}

  override type Concrete = RuneStorage370

  override given ComponentKey[Concrete] = RuneStorage370.key
  
  // Lookups of unset keys then yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368) = {
    // When the "m" flag holds, all five maps are emptied so the load replaces rather than merges.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any other value, including the -1 fallback, loads nothing.
    c.method_71425("c", -1) match {
      case RuneStorage370.shift =>
        (0L until RuneStorage370.shift)
          .map(i => {
            val k = c.method_71425(s"k$i", 0)
            // v picks which "p" entry names the rune for key k; an id that parses to null is
            // skipped through Option.
            val v = c.method_71424(s"v$i", 0)
            (i, k, v, c.method_71428(s"p$v", emptyRuneKey.toString))
          }).foreach((i, k, v, p) => Option(class_2960.method_12829(p))
            .foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r)))
      case _ => ()
    }
  }
  
  override def writeData(c: class_11372) = {
    // positions grouped by rune, one palette entry per rune
    val palette = contents
      .groupMap(_._2)(_._1)
      .-(EmptyRune)
    // Counts palette entries, so every key written in one loop pass shares the same suffix.
    var i = 0
    palette.foreach { case (k, v) => {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"370$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // unpackLong splits each key into two halves, kept in the same order as the heap arrays
      // below.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }}
  }
}
private[mica] object RuneStorage370 {
  /**
   * Both the value "c" must equal and the number of entries read.
   */
  val shift: RuneShift.RuneShift = RuneShift(370)
  
  /**
   * The class's given key delegates to this registration under mica:runes370.
   */
  given key: ComponentKey[RuneStorage370] = ComponentRegistry
    .getOrCreate(class_2960.method_60655("mica", "runes370"), classOf[RuneStorage370])
}
