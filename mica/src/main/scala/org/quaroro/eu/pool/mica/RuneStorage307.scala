/*
 * Holds a per-world map from long keys to runes, where absent keys give EmptyRune, plus four
 * long-to-int side tables, registered as a component under "mica"/"runes307". readData may clear
 * all five maps, stops unless the "c" entry equals shift, then loads up to shift entries from
 * numbered fields. writeData groups non-empty runes into a palette and, for each palette slot,
 * writes the identifier parts, the split keys and the side-table values of those keys.
 */
package org.quaroro.eu.pool.mica

import AAA_Macros.*
import Defs.{*, given}
import RuneShift.*
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.jdk.CollectionConverters.*

private[mica] case class RuneStorage307(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
)
extends AbstractRuneStorage:
  override type Concrete = RuneStorage307

  final override given ComponentKey[Concrete] = RuneStorage307.key

  import RuneStorage307.shift
  import shift.given

  // writeData relies on this default, since it filters EmptyRune out of the palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // When this gives false, loaded entries are added on top of what the maps already hold.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // If the shift extractor rejects "c" (-1 when missing), nothing is loaded,
    // after any clearing has run.
    c.method_71425("c", -1L) match
      // The backticks make this an equality test against shift rather than a new binding.
      case `shift` => ()
      case _ => return

    (0L until shift)
      .map: i =>
        val k = c.method_71425(s"k${i}", 0L)
        val v = c.method_71424(s"v${i}", 0)
        // The identifier is read by v, not i, so entries with equal v share one string: v0 = v1 =
        // 2 both read "p2".
        val p = c.method_71428(s"p${v}", emptyRuneKey.toString)
        (i, k, v, p)
      .foreach: (i, k, v, p) =>
        val t = class_2960.method_12829(p)

        // Option drops a null t, so that entry is skipped rather than stored.
        Option(t).foreach: r =>
          contents.put(k, byHavingRegistry[Rune].method_63535(r))
      
  override def writeData(c: class_11372): Unit =
    val palette =
      // Inverts contents into rune to keys, and the palette's iteration order fixes the slot
      // numbers i.
      contents.asScala.groupMap(_._2)(_._1) - EmptyRune

    var i = 0

    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"${shift}${i}", ns.method_12836)
      c.method_71469(s"p${i}", ns.method_12832)

      // h and d stay parallel to v, one pair per key.
      val (h, l) = v.map(_.unpackLong).unzip

      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)

      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // Null values become 0, so each x array has the same length as v.
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      
      i += 1

private[mica] object RuneStorage307:
  val shift: RuneShift = 307

  final given key: ComponentKey[RuneStorage307] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes307"),
      classOf[RuneStorage307],
    )
