/*
 * Holds a per-world component that maps long keys to Rune values, with four long-to-int side
 * tables, and moves them through ReadView and WriteView. Reading can first clear every map, then
 * reads entries only when the "c" marker equals shift. Writing groups keys by rune and writes one
 * numbered set of fields per non-empty rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.world.World as McWorld
import net.minecraft.storage.{ReadView, WriteView}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage659(
  override val world: McWorld,
  override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  override val heap0: Long2IntMap             = new Long2IntOpenHashMap(),
  override val heap1: Long2IntMap             = new Long2IntOpenHashMap(),
  override val heap2: Long2IntMap             = new Long2IntOpenHashMap(),
  override val heap3: Long2IntMap             = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  import AbstractRuneStorage.*
  // Absent keys read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage659

  final override given ComponentKey[Concrete] = RuneStorage659.key

  override def readData(c: ReadView): Unit =
    // The "m" flag defaults to true, so a missing flag replaces all maps rather than merging into
    // them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // any format marker other than 659 is ignored
    c.method_71425("c", -1L) match
      // Reached only when "c" equals shift; otherwise the maps stay as the clearing step left
      // them.
      case RuneStorage659.shift => (
        for
          i <- 0L until RuneStorage659.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        yield
          (i, k, v, p)
      ).foreach: (i, k, v, p) =>
        // The Option skips null parse results, which leaves that key unset.
        Option(class_2960.method_12829(p)).foreach: r =>
          contents.update(k, summon[HasRegistry[Rune]].method_63535(r))
      case _ => ()
    end match
  end readData

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to keys, dropping EmptyRune; for example {1->A, 2->A, 3->B} gives
    // A->[1,2] and B->[3].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    // The index i ties together all fields written for one rune.
    palette.foreach: (k, v) =>
      val ns = summon[HasRegistry[Rune]].method_10221(k)
      c.method_71469(s"659$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Each key splits into two ints, stored at the same index in the h and d arrays.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // The four heap values follow the same key order as the h and d arrays.
      val (p1, p2) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473(s"x$i" + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
  end writeData
object RuneStorage659:
  val shift: RuneShift.RuneShift = RuneShift(659)
  final given key: ComponentKey[RuneStorage659] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes659"), classOf[RuneStorage659])
