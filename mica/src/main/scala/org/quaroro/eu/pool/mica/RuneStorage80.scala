/*
 * Stores runes for a world under packed long keys, plus four long-to-int maps, and moves them
 * through keyed save data. Writing groups keys by rune into a palette and saves each rune's id
 * with its keys' unpacked halves and map values. Reading clears state when flagged, then rebuilds
 * runes only if the stored count matches the shift.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage80(val world: class_1937,
                                       val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                       val heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                       val heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                       val heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                       val heap3: Long2IntMap = new Long2IntOpenHashMap()
                                      ) extends AbstractRuneStorage:
  override type Concrete = RuneStorage80
  // Lookups of absent keys yield EmptyRune.
  contents.defaultReturnValue(EmptyRune)
  override given ComponentKey[Concrete] = RuneStorage80.key

  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so data lacking it replaces the current state.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // A missing count reads as -1, which cannot match the shift, so nothing loads.
    c.method_71425("c", -1L) match
      case RuneStorage80.shift =>
        (0L until RuneStorage80.shift).map: i =>
          val k: Long   = c.method_71425("k" + i, 0L)
          val v: Int    = c.method_71424("v" + i, 0)
          // The name is picked by the value v, not by i; a missing name falls back to the empty
          // rune's id.
          val p: String = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        .foreach:
          case (_, k, _, p) =>
            val t = class_2960.method_12829(p)
            // A null parse result is skipped, leaving that key unchanged.
            Option(t).foreach: r =>
              contents(k) = byHavingRegistry.method_63535(r)
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Inverts contents, e.g. {5→A, 9→A, 7→B} becomes {A→[5,9], B→[7]}; empty runes are not saved.
    val palette    = contents.groupMap(_._2)(_._1) - EmptyRune
    var i          = 0
    palette.foreach: (k, v) =>
      // write palette entry
      val ns = registryFor(byHavingRegistry).method_10221(k)
      // Index 3 writes the namespace under "803" and the path under "p3".
      c.method_71469("80" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // The map values follow the same key order, so position j in every array of entry i
      // describes one key.
      val (p1, p2)   = v.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

private[mica] object RuneStorage80:
  val shift: RuneShift.RuneShift = 80
  given key: ComponentKey[RuneStorage80] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes80"), classOf[RuneStorage80])
