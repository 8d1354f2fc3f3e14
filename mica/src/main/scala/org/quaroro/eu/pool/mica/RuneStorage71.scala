/*
 * Persists a world-attached component that maps packed long keys to runes, alongside four
 * long-to-int maps. readData may first clear all five maps, then loads indexed key, value and
 * identifier entries only when the stored count matches shift. writeData groups the stored keys by
 * rune and writes each group's identifier, split key halves and heap values as parallel arrays
 * indexed by group.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960
import net.minecraft.class_1937

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2IntMap

private[mica] case class RuneStorage71(
  val world: class_1937,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),

  val heap0: Long2IntMap = Long2IntOpenHashMap(),
  val heap1: Long2IntMap = Long2IntOpenHashMap(),
  val heap2: Long2IntMap = Long2IntOpenHashMap(),
  val heap3: Long2IntMap = Long2IntOpenHashMap()) extends AbstractRuneStorage {

  override type Concrete = RuneStorage71

  final override given ComponentKey[Concrete] = RuneStorage71.key

  // Lookups of absent keys return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit = {
    // The flag defaults to true when absent, so loaded entries merge into existing ones only when
    // it is explicitly false.
    if (c.method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }

    // Only a count of exactly 71 is matched; any other value, including the -1 default, reads
    // nothing.
    c.method_71425("c", -1L) match {
      // A stable identifier pattern, so this case is an equality test against shift, not a new
      // binding.
      case RuneStorage71.shift =>
        (0L until RuneStorage71.shift).map { i =>
          val k = c.method_71425(s"k${i}", 0L)
          val v = c.method_71424(s"v${i}", 0)
          // The identifier is keyed by v rather than i, so entries with equal v share one
          // identifier.
          val p = c.method_71428(s"p${v}", emptyRuneKey.toString)
          (i, k, v, p)
        }.foreach { case (i, k, v, p) =>
          // unparsable identifiers are skipped
          for (r <- Option(class_2960 method_12829 p)) {
            // A later index with the same k overwrites an earlier one.
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // rune -> packed positions holding it
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0

    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)

      c.method_71469(s"71${i}", ns.method_12836)
      c.method_71469(s"p${i}", ns.method_12832)

      // h and l stay index-aligned with v, and so do x0 to x3 below.
      val (h, l) = v.map(_.unpackLong).unzip

      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)

      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // missing heap entries are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(x => x.asInstanceOf[Int]))

      i += 1
    }
  }
}

private[mica] object RuneStorage71 {
  val shift: RuneShift.RuneShift = RuneShift(71)

  /**
   * getOrCreate returns the key already registered under this identifier, or registers one.
   */
  final given key: ComponentKey[RuneStorage71] = ComponentRegistry.getOrCreate(class_2960 method_60655 ("mica", "runes71"), classOf[RuneStorage71])
}
