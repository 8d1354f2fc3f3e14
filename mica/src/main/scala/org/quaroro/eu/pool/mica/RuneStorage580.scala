/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side tables, as a component
 * registered under the mica "runes580" id. readData may first clear all five maps, then fills
 * contents only when the stored "c" value equals the shift constant. writeData groups keys by rune
 * and writes one numbered block per rune: its id, its split keys and their four side values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.`map AsScala`

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960

private[mica] case class RuneStorage580(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Absent keys read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage580

  override def readData(c: class_11368): Unit =
    // The "m" flag defaults to true, so a missing flag also clears all five maps before loading.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // This is a stable-identifier pattern, so entries load only when "c" equals shift; a missing
    // "c" reads as -1 and skips loading, leaving the maps as they were after the optional clear.
    c.method_71425("c", -1L) match
      case RuneStorage580.shift =>
        for
          i <- 0L until RuneStorage580.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString())
          // Option drops ids for which method_12829 returns null, so unparseable strings are
          // skipped rather than stored.
          r <- Option(class_2960.method_12829(p))
        do contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()
    end match

  override def writeData(c: class_11372): Unit =
    // positions grouped by the rune stored at them, empty runes left out
    val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)
    // i numbers the rune blocks 0, 1, 2 and so on in palette iteration order, and every key
    // written for one rune shares that suffix.
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"580$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Each key becomes a pair of parts, written as two parallel arrays in the same order as v.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Side values are looked up in v's order, so index j of each x array matches index j of the
      // h and d arrays.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
    end for
  end writeData

  final override given ComponentKey[Concrete] = RuneStorage580.key

private[mica] object RuneStorage580:
  val shift: RuneShift.RuneShift = RuneShift(580)

  /**
   * getOrCreate returns the key for the mica:runes580 id, creating it on first use.
   */
  final given key: ComponentKey[RuneStorage580] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes580"), classOf[RuneStorage580])
