/*
 * Stores, as a registered component, a per-world map from long positions to runes, plus four int
 * maps keyed by the same positions. readData may clear all maps, then fills contents only when "c"
 * equals shift. writeData groups positions by rune and writes one indexed set of arrays per rune.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.class_2960
import net.minecraft.storage.{ ReadView, WriteView }
import net.minecraft.world.World

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

private[mica] case class RuneStorage440(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Lookups of absent positions return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  import scala.collection.convert.ImplicitConversions.*

  override type Concrete = RuneStorage440
  import RuneStorage440.shift

  override def readData(c: ReadView): Unit =
    import Defs.{given, *}
    // When the boolean under "m" is true, which is also its default, all maps are emptied before
    // loading; otherwise loaded entries merge over existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any other value, including the default -1 when "c" is absent, loads nothing.
    c.method_71425("c", -1L) match
    case `shift` =>
      for
        i <- 0L until shift
        k  = c.method_71425(s"k$i", 0L)
        v  = c.method_71424(s"v$i", 0)
        // The rune id is read by the value v, not by i, so positions can share one id entry.
        p  = c.method_71428(s"p$v", emptyRuneKey.toString)
      do
        for
          // An id that fails to parse gives null, which Option turns into a skipped position.
          r <- Option(class_2960.method_12829(p))
        do
          contents(k) = Rune.registry.method_63535(r)
    case _ => ()

  /**
   * Groups the stored positions by rune and writes, per rune, its id,
   * the unpacked positions and the four heap values of each position.
   */
  override def writeData(c: WriteView): Unit =
    import Defs.{*}
    val palette =
      contents
        .groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for
      (k, v) <- palette
    do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"$shift${i}", ns.method_12836())
      c.method_71469(s"p${i}", ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)
      // A position missing from a heap reads as that map's default return value, 0 unless changed.
      val (p1, p2) = v.map(x => (heap0(x), heap1(x))->(heap2(x), heap3(x))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  override given ComponentKey[Concrete] = RuneStorage440.key

private[mica] object RuneStorage440:
  /**
   * Serves as the expected "c" value and loop count in readData, and as a key prefix in writeData.
   */
  val shift: RuneShift.RuneShift = 440

  given key: ComponentKey[RuneStorage440] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes440"), classOf[RuneStorage440])
