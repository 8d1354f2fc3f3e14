/*
 * Persists a per-world component that maps packed long keys to runes, plus four long-to-int side
 * tables keyed the same way. readData reads a fixed block of 44 key/palette-index pairs into
 * contents, optionally clearing all maps first. writeData groups contents by rune and writes one
 * palette entry per distinct non-empty rune: its identifier, its keys split by unpackLong, and
 * that key's four heap values.
 */
package org.quaroro.eu.pool.mica

import Duck.*
import RuneShift.RuneShift
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage44(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Makes lookups of absent keys yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage44
  final override given ComponentKey[Concrete] = RuneStorage44.key

  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so state is replaced unless the data says false, in which case
    // entries merge into the current maps.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Only a count equal to shift reads exactly 44 entries; any other value, including a missing
    // one (-1), leaves contents untouched.
    c.method_71425("c", -1L) match
      case RuneStorage44.shift =>
        (0L until RuneStorage44.shift).map: i => // k for key, v for index in palette, p for palette only
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          // The name is looked up by v, not i, so several keys can share one palette entry.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        .foreach: (_, k, v, p) => // i for index in key array
          Option(class_2960.method_12829(p)).foreach: r =>
            contents(k) = byHavingRegistry.method_63535(r)
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Inverts contents into rune to keys and drops EmptyRune, so empty cells are never written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    // i numbers the palette entries, so the second rune writes "p1", "h1", "d1" and "x10" to
    // "x13".
    palette.foreach: (k, v) =>
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469("44" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Heap values follow the key order, so index j of every x array belongs to key j.
      val (p1, p2) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      // null -> 0
      c.method_71473("x" + i + "0", x01.toArray.map(_ match {
        case null => 0
        case x => x.intValue
      }))
      c.method_71473("x" + i + "1", x11.toArray.map(_ match {
        case null => 0
        case x => x.intValue
      }))
      c.method_71473("x" + i + "2", x21.toArray.map(_ match {
        case null => 0
        case x => x.intValue
      }))
      c.method_71473("x" + i + "3", x31.toArray.map(_ match {
        case null => 0
        case x => x.intValue
      }))
      i += 1

private[mica] object RuneStorage44:
  val shift: RuneShift = 44

  final given key: ComponentKey[RuneStorage44] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes44"), classOf[RuneStorage44])
