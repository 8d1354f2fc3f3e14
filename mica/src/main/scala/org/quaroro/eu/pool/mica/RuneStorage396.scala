/*
 * Keeps a per-world map from packed long positions to runes, plus four int maps keyed by the same
 * positions, and moves them to and from saved data. Reading may first clear all five maps, then
 * loads entries only when the stored "c" value equals the companion's shift. Writing groups
 * positions by rune and writes numbered fields for each rune group.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.{class_2385, class_2960}
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.{
  Long2IntMap,
  Long2IntOpenHashMap,
  Long2ObjectMap
}
import RuneShift.*

private[mica] case class RuneStorage396(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap())
    extends AbstractRuneStorage:
  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage396
  final override lazy given ComponentKey[Concrete] = RuneStorage396.key

  override def readData(c: ReadView): Unit =
    // The "m" flag defaults to true, so data lacking it replaces the maps rather than merging into
    // them.
    if c.method_71433("m", true) then
      contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    // Any stored shift other than this storage's one is ignored
    c.method_71425("c", -1L) match
      case RuneStorage396.shift =>
        def readEntry(i: Long): (Long, Long, Int, String) =
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          // The path is looked up by the entry's value v, not by i; a missing path falls back to
          // the empty rune key's string.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)

        (0L until RuneStorage396.shift)
          .map(readEntry)
          .foreach: (i, k, v, p) =>
            // Identifiers that fail to parse are skipped
            Option(class_2960.method_12829(p)).foreach: r =>
              contents(k) = summon[class_2385[Rune]].method_63535(r)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Positions grouped by the rune stored at them
    val palette = contents
      .groupMap((k, v) => v)((k, v) => k)
      .-(EmptyRune)
    // Group counter: with two runes, fields get suffixes 0 then 1, e.g. "3960", "p0", "h0", "d0"
    // and "x00" to "x03".
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"${RuneStorage396.shift}$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, d) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", d.toArray)
      val (p1, p2) =
        // Positions absent from a heap map yield fastutil's default value, 0.
        v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x$i" + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

private[mica] object RuneStorage396:
  val shift: RuneShift = 396
  final lazy given key: ComponentKey[RuneStorage396] =
    // The key's identifier works out to namespace "mica" and path "runes396".
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", s"runes" + RuneStorage396.shift),
      classOf[RuneStorage396])
