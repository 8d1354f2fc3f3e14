/*
 * A world component maps packed long keys to Rune values and keeps four long-to-int side maps,
 * registered under "mica"/"runes235". readData may clear all five maps, then loads entries only
 * when the stored count matches shift, turning identifier strings into runes through the given
 * registry. writeData groups keys by rune, drops EmptyRune, and writes each group's identifier,
 * split keys and side-map values under keys numbered by a running index.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.`map AsScala`

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.class_2385
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import org.quaroro.eu.pool.mica.Duck.mkMap

private[mica] case class RuneStorage235(
  world: World, val contents: Long2ObjectMap[Rune] = mkMap[Rune](),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Makes a lookup of an absent key return EmptyRune instead of null, so callers always get a
  // Rune.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage235

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so all five maps are cleared unless the data stores false under
    // "m".
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    (c.method_71425("c", -1L): @unchecked) match
      // Only a stored count of 235 is read. Any other value, including the -1 default when "c"
      // is absent, loads no entries.
      case RuneStorage235.shift =>
        (0L until RuneStorage235.shift)
          .map: i =>
            // The v value picks which "p" string is read, so several entries can share one
            // identifier.
            val v = c.method_71424(s"v$i", 0)
            (i, c.method_71425(s"k$i", 0L), v, c.method_71428(s"p$v", emptyRuneKey.toString)): @unchecked
          .foreach: (i, k, v, p) =>
            class_2960.method_12829(p) match
              // An identifier that parses to null skips the entry and leaves any existing value
              // for k in place.
              case t if t != null =>
                contents.update(k, summon[class_2385[Rune]].method_63535(t))
              case _ => ()
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // rune -> packed positions holding it, without the empty rune
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"235$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Keys and side-map values are written as parallel arrays in the same order as v, so index j
      // in each array refers to the same key.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // A key missing from a side map yields that map's default return value, 0 for a new fastutil
      // map.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      // Numbers groups 0, 1, 2… in palette iteration order, so three runes give suffixes 0 to 2.
      i += 1
    ()

  override given ComponentKey[Concrete] = RuneStorage235.key

private[mica] object RuneStorage235:
  val shift: RuneShift.RuneShift = RuneShift(235)
  given key: ComponentKey[RuneStorage235] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes235"), classOf[RuneStorage235])
