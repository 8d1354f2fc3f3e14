/*
 * Saves and loads a per-world map from long keys to runes, plus four parallel long-to-int maps, as
 * a component registered under the companion's key. readData can clear all five maps, then loads
 * entries only when the stored count matches the companion's shift value. writeData groups keys by
 * rune and writes each rune's identifier, its unpacked keys and its four heap values as arrays
 * indexed per rune.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.{*, given}
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage383(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage383

  // Absent keys then read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    val count = c.method_71425("c", -1)

    count match
      // Any other stored count leaves the maps as they are.
      case RuneStorage383.shift =>
        for
          (i, k, v, p) <-
            (0L until count)
              .map { i =>
                val k = c.method_71425("k" + i, 0)
                val v = c.method_71424("v" + i, 0)
                // The identifier is looked up by the value v, not by the index i.
                val p = c.method_71428("p" + v, emptyRuneKey.toString)
                (i, k, v, p)
              }
        do
          // Wrapping the parse in Option skips any entry whose identifier yields null.
          Option(class_2960.method_12829(p))
            .foreach { r =>
              contents(k) = byHavingRegistry[Rune].method_63535(r)
            }
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Keys that hold EmptyRune explicitly are not written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0

    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)

      c.method_71469("383" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)

      // Each key is split by unpackLong into the two halves stored as the h and d arrays.
      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // Heap values are gathered in the same order as v, so every array lines up index by index.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // Positions missing from a heap are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1

  final override given ComponentKey[Concrete] = RuneStorage383.key

private[mica] object RuneStorage383:
  val shift: RuneShift.RuneShift = RuneShift(383)

  /**
   * Lazy, so the component key is fetched or created on first use.
   */
  final lazy given key: ComponentKey[RuneStorage383] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes383"), classOf[RuneStorage383])
