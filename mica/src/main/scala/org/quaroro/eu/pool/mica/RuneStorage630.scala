/*
 * Keeps a world's runes keyed by packed long positions, with four int side tables per position,
 * and persists them as a component. readData can wipe every map, then rebuilds contents only when
 * the stored count equals shift. writeData groups positions into a per-rune palette and writes
 * parallel arrays for each slot.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

/**
  * Represent runes in form of CCAs.
  *
  * @param contents   The quintessential mapping of coordinates.
  */
private[mica] case class RuneStorage630(
   world:    class_1937,
   contents: Long2ObjectMap[Rune]     = Duck.mkMap(),
   heap0:    Long2IntMap              = new Long2IntOpenHashMap(),
   heap1:    Long2IntMap              = new Long2IntOpenHashMap(),
   heap2:    Long2IntMap              = new Long2IntOpenHashMap(),
   heap3:    Long2IntMap              = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

  override type Concrete   = RuneStorage630

  // Lookups of absent positions yield EmptyRune instead of null, so unset cells read as empty.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // Flag "m" defaults to true, so data lacking it replaces existing state rather than merging
    // into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    c.method_71425("c", -1L) match
      case RuneStorage630.shift =>
        (0L until RuneStorage630.shift).map: i =>
          val k = c.method_71425(s"k${i}", 0L)
          val v = c.method_71424(s"v${i}", 0)
          val p = c.method_71428(s"p${v}", emptyRuneKey.toString())
          (i, k, v, p)
        .foreach:
          // Identifiers that fail to parse give null, which Option turns into None, and that entry
          // is skipped.
          case (_, k, _, p) => Option(class_2960.method_12829(p)).foreach: r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Positions grouped by rune; empty runes are not written
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"630${i}", ns.method_12836())
      c.method_71469(s"p${i}", ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)
      // Arrays at one slot stay aligned: element j of every array describes the same position.
      val (p1, p2) = v.map(r => ((heap0(r), heap1(r)), (heap2(r), heap3(r)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  override given ComponentKey[Concrete] = RuneStorage630.key

private[mica] object RuneStorage630:
  import RuneShift.*

  val shift: RuneShift.RuneShift = RuneShift(630)

  /**
   * Registered under mica:runes630.
   */
  given key: ComponentKey[RuneStorage630] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes630"),
    classOf[RuneStorage630]
  )
