/*
 * Keeps a per-world map from long position keys to runes, plus four int maps keyed by the same
 * positions, and moves them to and from a keyed data container. Reading can first clear every map,
 * then resolves rune identifiers through the rune registry, but only when the stored count equals
 * 389. Writing groups positions by rune, skips empty runes and writes each group's identifier, its
 * positions split into two halves and the four int maps' values at those positions. The companion
 * object supplies the component key that the class exposes as a given.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntOpenHashMap, Long2ObjectMap, Long2IntMap}

import net.minecraft.class_1937
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import Duck.mkMap
import RuneShift.RuneShift

private[mica] case class RuneStorage389(
  val world: class_1937,
  val contents: Long2ObjectMap[Rune] = mkMap(),
  val heap0: Long2IntMap = Long2IntOpenHashMap(),
  val heap1: Long2IntMap = Long2IntOpenHashMap(),
  val heap2: Long2IntMap = Long2IntOpenHashMap(),
  val heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Lookups of absent positions yield EmptyRune instead of null, so callers need no null check.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage389

  override def readData(c: class_11368) =
    // When the flag is false or absent, new entries are merged over the existing ones.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    // The -1 default means a missing count falls through to the no-op case.
    val n = c.method_71425("c", -1)
    n match
      case RuneStorage389.shift =>
        // Every index is read before any is applied, so registry lookups run only on completed
        // reads.
        val ds = for i <- 0L until RuneStorage389.shift yield
          val k = c.method_71425(s"k$i", 0)
          val v = c.method_71424(s"v$i", 0)
          // The path key is built from the read v value, not from the loop index i.
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          ( i,k,v,p )
        for (i,k,v,p) <- ds do
          val t = class_2960.method_12829(p)
          // unparseable identifiers are skipped
          if t != null then
            contents(k) = Rune.byHavingRegistry.method_63535(t)
      case _ => ()

  override def writeData(c: class_11372) =
    // groups positions by rune, leaving out empty runes
    val palette = contents
      .groupMap { case (_, v) => v} { case (k,_) => k}
      .-(EmptyRune)
    // Counts palette groups, so each group's keys get a distinct suffix such as p0 or h0.
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(Rune.byHavingRegistry).method_10221(k)
      c.method_71469(s"${RuneStorage389.shift}$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // A position missing from a heap map contributes 0, which is fastutil's default return
      // value.
      val (p1, p2) = v.map(x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      ).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  override final given ComponentKey[Concrete] = RuneStorage389.key

private[mica] object RuneStorage389:

  final given key: ComponentKey[RuneStorage389] = ComponentRegistry
    .getOrCreate(class_2960.method_60655("mica", "runes389"), classOf[RuneStorage389])

  val shift: RuneShift = 389
end RuneStorage389
