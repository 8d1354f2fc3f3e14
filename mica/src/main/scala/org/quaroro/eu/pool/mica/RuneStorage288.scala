/*
 * Keeps a world component that maps packed long positions to runes, alongside four int maps keyed
 * by the same positions. Absent positions read as EmptyRune. readData can clear every map, then
 * fills contents only when the stored count equals shift, resolving each entry's name through the
 * rune registry. writeData groups positions by rune and writes each group's registry name, split
 * position halves and heap values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{
  Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.*
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import RuneShift.RuneShift

private[mica] object RuneStorage288:
  val shift: RuneShift = 288
  final lazy given key: ComponentKey[RuneStorage288] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes288"),
      classOf[RuneStorage288])

import RuneStorage288.{shift, key}

private[mica] case class RuneStorage288(
    override val world: class_1937,
    contents  : Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0     : Long2IntMap = Long2IntOpenHashMap(),
    heap1     : Long2IntMap = Long2IntOpenHashMap(),
    heap2     : Long2IntMap = Long2IntOpenHashMap(),
    heap3     : Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage288
  // Lookups of positions that are absent return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  final override lazy given ComponentKey[Concrete] = key

  override def readData(c: class_11368): Unit =
    // The flag defaults to true when absent, so a missing "m" still wipes the existing state
    // before loading.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    (c.method_71425("c", -1L): @unchecked) match
    case n if n == shift =>
      (for
        i <- 0L until shift
      yield
        val k = c.method_71425(s"k$i", 0L)
        val v = c.method_71424(s"v$i", 0)
        val p = c.method_71428(s"p$v", emptyRuneKey.toString)
        (i, k, v, p)
      ).foreach { case (_, k, _, p) =>
        // unparsable ids are skipped
        Option(class_2960.method_12829(p)).foreach(r =>
          contents(k) = byHavingRegistry[Rune].method_63535(r))
      }
    case _ => ()

  override def writeData(c: class_11372): Unit =
    // rune -> packed positions holding it
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i: Int = 0
    for (k, vs) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      // The key joins shift and the group index: group 3 writes its namespace under "2883".
      c.method_71469(s"$shift$i", ns.method_12836())
      c.method_71469(s"p$i"     , ns.method_12832())
      val (h, l) = vs.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Heap values follow the order of vs, so element j of each x array belongs to position
      // vs(j).
      val (p1, p2) = vs.map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are stored as 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
