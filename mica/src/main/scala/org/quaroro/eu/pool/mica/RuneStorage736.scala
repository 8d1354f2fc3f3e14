/*
 * Holds a per-world component mapping long positions to Rune values, plus four long-to-int side
 * tables, under the component id mica:runes736. readData can clear all five maps, then fills only
 * contents from numbered entries whose identifiers are looked up in the Rune registry. writeData
 * groups positions by rune and writes one numbered palette entry per rune, with the rune's id, the
 * unpacked positions and the four side-table values for each position.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.{class_2385, class_2960}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.`map AsScala`

private[mica] object RuneStorage736 {
  val shift = RuneShift(736)

  /**
   * Returns the index unchanged with key k, value v and the string stored under p$v, which falls
   * back to the empty rune key.
   */
  private inline def readDataEntry(c: ReadView, i: Long) = {
    val k = c.method_71425(s"k$i", 0)
    val v = c.method_71424(s"v$i", 0)
    val p = c.method_71428(s"p$v", emptyRuneKey.toString)
    (i, k, v, p)
  }

  given key: ComponentKey[RuneStorage736] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes736"), classOf[RuneStorage736])
}

private[mica] case class RuneStorage736
(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage {
  // Lookups of absent positions return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage736

  final override given ComponentKey[Concrete] = RuneStorage736.key

  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so the maps are cleared unless it is stored as false; otherwise
    // read entries merge into existing contents.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Only a count of exactly 736 is read; any other value, including a missing one (-1), reads
    // nothing.
    c.method_71425("c", -1) match {
      case RuneStorage736.shift ⇒
        (0L until RuneStorage736.shift).map(RuneStorage736.readDataEntry(c, _)).foreach {
          case (_, k, _, p) ⇒
            // A null parse result is dropped, so that position keeps its previous rune.
            Option(class_2960.method_12829(p)).foreach { p ⇒
              contents.update(k, summon[class_2385[Rune]].method_63535(p))
            }
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune, one palette entry per non-empty rune
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Numbers the entries 0, 1, … in the palette's iteration order.
    var i = 0
    palette.foreach { (k, v) ⇒
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"736$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Side-table values stay aligned with h$i and d$i by position, and null values are written
      // as 0.
      val (p1, p2) = v.map(x ⇒ ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(x ⇒ if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x ⇒ if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x ⇒ if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x ⇒ if (x == null) 0 else x.intValue))
      i += 1
    }
  }

}
