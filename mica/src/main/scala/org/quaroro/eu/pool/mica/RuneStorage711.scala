/*
 * Stores a per-world component that maps packed long positions to runes, alongside four
 * long-to-int maps keyed by the same positions. readData may clear all five maps, then loads
 * indexed entries into contents only when the stored "c" value matches the companion's shift,
 * resolving each name through the rune registry. writeData groups positions by rune and writes,
 * per rune, its name parts, the split positions and the four map values for each position.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import Duck.mkMap

private[mica] case class RuneStorage711(
  world:    World,
  contents: Long2ObjectMap[Rune] = mkMap[Rune](),
  heap0:    Long2IntMap = new Long2IntOpenHashMap(),
  heap1:    Long2IntMap = new Long2IntOpenHashMap(),
  heap2:    Long2IntMap = new Long2IntOpenHashMap(),
  heap3:    Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Lookups of absent positions return EmptyRune rather than null.
  this.contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage711
  override final given ComponentKey[Concrete] = RuneStorage711.key

  override def readData(c: ReadView): Unit = {
    // With "m" absent or true, all five maps are emptied first, so loading replaces existing state
    // instead of merging into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear(); heap1.clear()
      heap2.clear(); heap3.clear()
    }
    c.method_71425("c", -1L) match
      case RuneStorage711.shift => for {
          (i, k, v, p) <- (0L until RuneStorage711.shift).map { i =>
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          }
          // Option turns a null parse result into None, so that entry is skipped.
          t <- Option(Identifier.method_12829(p))
        } {
          contents(k) = byHavingRegistry[Rune].method_63535(t)
        }
      case _ => ()
  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune, one palette entry per non-empty rune
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // i numbers palette entries; every key written for one rune carries the same index.
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"711$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Each position becomes a pair whose parts fill h and d at matching indexes.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Arrays keep one slot per position, in h/d order, with nulls written as 0.
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x))
      i += 1
    }
  }
}
private[mica] object RuneStorage711 {
  /**
   * readData loads entries only when the stored "c" matches this value.
   */
  val shift: RuneShift.RuneShift = RuneShift(711)

  final given key: ComponentKey[RuneStorage711] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes711"), classOf[RuneStorage711])
}
