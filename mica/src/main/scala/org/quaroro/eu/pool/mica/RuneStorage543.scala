/*
 * Attached to a world, this Cardinal Components component maps packed long positions to runes and
 * keeps four long-to-int side tables. writeData groups positions by rune, skipping EmptyRune, and
 * writes one indexed block per rune. readData may clear every table first, then refills contents
 * only when the stored count equals RuneStorage543.shift.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

private [mica] case class RuneStorage543(
  val world: class_1937,

  val contents: Long2ObjectMap[Rune]   = Duck.mkMap(),

  val heap0: Long2IntMap = new Long2IntOpenHashMap,
  val heap1: Long2IntMap = new Long2IntOpenHashMap,
  val heap2: Long2IntMap = new Long2IntOpenHashMap,
  val heap3: Long2IntMap = new Long2IntOpenHashMap
)
extends AbstractRuneStorage { self =>

  // Lookups of absent positions return EmptyRune instead of null, and writeData drops the
  // EmptyRune group.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage543

  override given ComponentKey[Concrete] =
    RuneStorage543.key

  override def readData(c: class_11368): Unit =
    // "m" defaults to true, so data lacking the flag replaces the tables rather than merging into
    // them.
    if c.method_71433("m", true) then
      self.contents.clear()
      self.heap0.clear()
      self.heap1.clear()
      self.heap2.clear()
      self.heap3.clear()
    c.method_71425("c", -1) match {
    case RuneStorage543.shift =>
      for
        (i, k, v, p) <-
          (0L until RuneStorage543.shift).map { i =>
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          }
        // A null parse result becomes None, so that entry is skipped and contents keeps its
        // earlier value.
        t <- Option(class_2960.method_12829(p))
      do
        self.contents.update(k, byHavingRegistry(summon[HasRegistry[Rune]]).method_63535(t))
    case _ => ()
    }
  end readData

  override def writeData(c: class_11372): Unit =
    // rune -> positions holding it, empty runes are not stored
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for
    (k, v) <- palette
    do
      val ns = registryFor(byHavingRegistry(summon[HasRegistry[Rune]]))
        .method_10221(k)
      c.method_71469("543" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // unpackLong splits each position into two parts, written as the parallel arrays "h"+i and
      // "d"+i in the same order as the heap arrays below.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map { x =>
        ((this.heap0(x), this.heap1(x)), (this.heap2(x), this.heap3(x)))
      }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    end for
  end writeData
}
private [mica] object RuneStorage543 {
  val shift: RuneShift.RuneShift = RuneShift(543)
  given key: ComponentKey[RuneStorage543] =
    // getOrCreate returns the key for mica:runes543, creating it on first use.
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes543"), classOf[RuneStorage543])
}
