/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side maps, as a registered
 * component, and moves it through a keyed read view and write view. Writing groups keys by rune
 * into numbered palette blocks. Reading loads a fixed count of indexed entries, and only when the
 * stored count equals shift.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.jdk.CollectionConverters.*

import RuneShift.*
import Duck.*

private[mica] case class RuneStorage737(
  world:    class_1937,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0:    Long2IntMap          = new Long2IntOpenHashMap,
  heap1:    Long2IntMap          = new Long2IntOpenHashMap,
  heap2:    Long2IntMap          = new Long2IntOpenHashMap,
  heap3:    Long2IntMap          = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:

  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage737

  final override lazy given ComponentKey[Concrete] = RuneStorage737.key

  override def readData(c: class_11368): Unit =
    // When flag m is set or absent, all five maps are emptied first, so the read replaces state
    // instead of merging into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // A missing c reads as -1 and matches nothing, so loading is skipped.
    c.method_71425("c", -1) match
      case RuneStorage737.shift =>
        val ls =
          for i <- 0L until RuneStorage737.shift
          yield
            val k = c.method_71425(s"k$i", 0)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)

        for (i, k, v, p) <- ls do
          val t = class_2960.method_12829(p)
          // Identifiers that fail to parse are skipped, and those keys keep their prior rune.
          if t != null then contents.asScala.update(k, byHavingRegistry.method_63535(t))
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // For example, {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}, and keys holding EmptyRune are
    // not written.
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune

    var i = 0

    for case (k, v) <- palette do
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469(s"737$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      // Each key is split into two parts, written as parallel arrays h and d in the same order as
      // v.
      val (h, l) = v.map(unpackLong).unzip

      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      val (p1, p2) = v.map(k => (heap0(k), heap1(k)) -> (heap2(k), heap3(k))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // a missing boxed value is written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

private[mica] object RuneStorage737:
  val shift: RuneShift = RuneShift(737)

  /**
   * Registers the component under mica:runes737, and because it is lazy this happens on first use.
   */
  final lazy given key: ComponentKey[RuneStorage737] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes737"),
    classOf[RuneStorage737],
  )
