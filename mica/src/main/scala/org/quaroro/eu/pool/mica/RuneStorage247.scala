/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int maps, and saves and loads
 * them through read and write views. Loading may first clear all five maps, then takes entries
 * only when the stored count equals `shift`, looking up each rune in the rune registry by
 * identifier. Saving groups keys by rune, drops the empty rune, and writes each rune's identifier
 * parts, its unpacked keys and the four maps' values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

import scala.collection.convert.ImplicitConversions.given

import Duck.{*, given}

private[mica] case class RuneStorage247(
  world:    World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0:    Long2IntMap          = Long2IntOpenHashMap(),
  heap1:    Long2IntMap          = Long2IntOpenHashMap(),
  heap2:    Long2IntMap          = Long2IntOpenHashMap(),
  heap3:    Long2IntMap          = Long2IntOpenHashMap()) extends AbstractRuneStorage:
  override type Concrete = RuneStorage247

  // Keys that are not present read as EmptyRune, which writeData leaves out when it builds its
  // palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // Clearing happens only when flag "m" is true (the default), so a false flag merges the loaded
    // entries into the existing maps.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // only the 247-entry layout is accepted; any other count is ignored
    val limit = c method_71425("c", -1L)
    // If "c" is missing it reads as -1, which matches no case, so nothing is loaded.
    limit match
    case RuneStorage247.shift =>
      for
        i <- 0L until limit
        k = c.method_71425(s"k$i", 0L)
        v = c method_71424(s"v$i", 0)
        p = c method_71428(s"p$v", emptyRuneKey.toString)
      do
        val t = class_2960.method_12829(p)
        // An identifier that does not parse gives null and is skipped rather than stored.
        if t != null then contents(k) = byHavingRegistry[Rune].method_63535(t)
    case _ => ()

  override def writeData(c: WriteView): Unit =
    // For example, if keys 1 and 5 both hold rune A, this gives A -> [1, 5], which uses one slot
    // i.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns    = registryFor(byHavingRegistry[Rune]) method_10221 k
      c.method_71469(s"247$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, l) = (v map unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // A key missing from a heap map yields that map's default return value.
      val (p1, p2) = (v map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x$i" + 0, x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + 1, x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + 2, x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + 3, x3.toArray.map(_.asInstanceOf[Int]))
      i = i + 1

  final override given ComponentKey[Concrete] = RuneStorage247.key

private[mica] object RuneStorage247:
  val shift: RuneShift.RuneShift = 247
  final given key: ComponentKey[RuneStorage247] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes247"), classOf[RuneStorage247])
