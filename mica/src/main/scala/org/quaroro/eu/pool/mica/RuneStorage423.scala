/*
 * Keeps a per-world map from packed long positions to runes, plus four int tables keyed by the
 * same positions, and moves them through save views. readData can first clear every map, then
 * loads entries only when the "c" value equals the companion's shift. writeData groups positions
 * by rune and writes one set of parallel arrays per rune.
 */
package org.quaroro.eu.pool.mica

import Duck.*
import RuneShift.*
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960 as Id
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*
private[mica] case class RuneStorage423(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Absent positions read back as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage423

  override def readData(c: ReadView): Unit =
    // "m" marks a full snapshot: drop everything held so far
    if c.method_71433("m", true)
    then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    c.method_71425("c", -1: Long) match
      // Qualified stable identifier, so this compares against shift rather than binding; the -1
      // default never matches, leaving contents untouched.
      case RuneStorage423.shift =>
        for
          i <- 0L until RuneStorage423.shift
          k = c.method_71425(s"k${i}", 0)
          v = c.method_71424(s"v${i}", 0)
          // The key is built from the read value v, not the loop index.
          p = c.method_71428(s"p${v}", emptyRuneKey.toString)
        do
          val t = Id.method_12829(p)
          // A null parse result is skipped, so that position stays unset.
          Option(t).foreach: r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by the rune stored there, empty cells left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i       = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"423${i}", ns.method_12836)
      c.method_71469(s"p${i}", ns.method_12832)

      // Positions are split into two parallel arrays, h and d, in v's order.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)

      // Heap values are gathered in that same order, so each x array lines up index-for-index with
      // h and d.
      val (p1, p2) =
        (for x <- v yield ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
  end writeData

  final override given ComponentKey[Concrete] = RuneStorage423.key
end RuneStorage423

private[mica] object RuneStorage423:
  val shift: RuneShift = 423

  /**
   * Registers the component under mica:runes423.
   */
  final given key: ComponentKey[RuneStorage423] =
    ComponentRegistry.getOrCreate(Id.method_60655("mica", "runes423"), classOf[RuneStorage423])
