/*
 * Keeps a per-world map from packed long positions to runes, plus four int tables keyed by the
 * same positions, as a component registered under mica:runes293. readData can clear all five maps
 * and then fill contents from indexed k/v/p entries, but only when the stored "c" value matches
 * shift. writeData groups positions by rune into a palette. For each palette slot it writes the
 * rune's namespace and path, the split positions, and each position's four table values as
 * parallel arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{
  Long2ObjectMap,
  Long2IntMap,
  Long2IntOpenHashMap
}

private[mica] case class RuneStorage293(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // A lookup of a position that was never stored gives EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage293

  override def readData(c: ReadView): Unit =
    // The "m" flag defaults to true, so data without it replaces what is held; an explicit false
    // lays the read entries over the current contents.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Entries are read only when "c" equals shift; any other value, including the -1 default for a
    // missing key, leaves the maps as they were after the optional clear.
    c.method_71425("c", -1L) match
      case RuneStorage293.shift =>
        (for
          i <- 0L until RuneStorage293.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        yield (i, k, v, p)).foreach:
          case (i, k, v, p) =>
            val t = class_2960.method_12829(p)
            // method_12829 gives null for an id it cannot parse, and such entries are skipped.
            Option(t).foreach: t =>
              contents.update(k, byHavingRegistry[Rune].method_63535(t))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by the rune stored there, empty runes left out
    val palette =
      // Example: positions 1 and 2 holding rune A and position 3 holding EmptyRune give Map(A ->
      // [1, 2]).
      contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach:
      case (k, v) =>
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
        c.method_71469("293" + i, ns.method_12836)
        c.method_71469("p" + i, ns.method_12832)
        // unpackLong splits each position into two halves, written as parallel arrays, so index j
        // in h, d and the x arrays all refer to the same position.
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        val (p1, p2) = v.map: k =>
          ((heap0.apply(k), heap1.apply(k)), (heap2.apply(k), heap3.apply(k)))
        .unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
        // i numbers palette slots from 0, in the palette map's iteration order.
        i += 1

  final override given ComponentKey[Concrete] = RuneStorage293.key

private[mica] object RuneStorage293:
  val shift: RuneShift = RuneShift(293)
  given key: ComponentKey[RuneStorage293] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes293"),
      classOf[RuneStorage293]
    )
