/*
 * Keeps a per-world map from packed long positions to runes, plus four int tables keyed by the
 * same positions, and moves them to and from saved data. readData may first clear all five maps,
 * then fills contents from indexed entries, but only when the stored count equals shift. writeData
 * groups positions by rune and writes one numbered block of entries per rune. The companion object
 * holds the component key that the given instance resolves to.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.class_1937
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private[mica] case class RuneStorage497(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Lookups of absent positions return EmptyRune instead of null, so readers never see a missing
  // rune.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage497

  override def readData(c: class_11368) = {
    // A missing "m" flag defaults to true, so the maps are cleared unless the data sets it to
    // false.
    if (c.method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }
    // Only a stored value equal to shift is matched; any other value, including the -1
    // fallback, reads nothing.
    c.method_71425("c", -1L) match {
      case RuneStorage497.shift =>
        for {
          // With shift at 497 this reads k0 through k496.
          i <- 0L until RuneStorage497.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          // This name key is indexed by the stored value v, not by i, and falls back to the empty
          // rune's id when absent.
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        } {
          val t = class_2960.method_12829(p)
          // A name that fails to parse gives null, so that position is skipped and keeps any value
          // it had before.
          Option(t).foreach { t =>
            contents.update(k, byHavingRegistry.method_63535(t))
          }
        }
      case _ => ()
    }
  }

  override def writeData(c: class_11372) = {
    // positions grouped by rune, empty runes are not written
    val palette: Map[Rune, Iterable[java.lang.Long]] = (contents
      .groupMap(_._2)(_._1)) - EmptyRune

    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry).method_10221(k)

      c.method_71469("497" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      // Each position is split into two ints, giving the h and d arrays in the same order as v.
      val (h, l) = (for (x <- v) yield unpackLong(x)).unzip
      c.method_71473("h" + i, h.toArray): @annotation.nowarn
      c.method_71473("d" + i, l.toArray): @annotation.nowarn

      // A position with no entry in a heap table is written as fastutil's default of 0.
      val (p1, p2) = v.map { x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int])): @annotation.nowarn
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int])): @annotation.nowarn
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int])): @annotation.nowarn
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int])): @annotation.nowarn

      // Every rune group gets its own index, so each key set stays separate.
      i += 1
    }
  }

  override given ComponentKey[Concrete] = RuneStorage497.key
}

private[mica] object RuneStorage497 {
  val shift: RuneShift.RuneShift = 497

  given key: ComponentKey[RuneStorage497] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes497"),
    classOf[RuneStorage497]
  )
}
