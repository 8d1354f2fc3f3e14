/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side maps, and moves them
 * to and from saved data. writeData groups keys by rune into a palette and writes, per palette
 * index, the rune's id parts, the split keys and each key's four side-map values. readData may
 * clear everything, then loads indexed entries only when the stored count matches shift.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import net.minecraft.class_11368 as ReadView
import net.minecraft.class_11372 as WriteView
import net.minecraft.class_1937 as World
import net.minecraft.class_2385 as Registry
import net.minecraft.class_2960 as Identifier

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage3
(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

  import RuneStorage3.given

  override type Concrete = RuneStorage3

  // Runs on every construction, so looking up an absent key yields EmptyRune.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: ReadView): Unit =
    val v = c.method_71433("m", true)
    // Flag "m" defaults to true, so data lacking it wipes all five maps before loading.
    if v then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    c.method_71425("c", -1) match
      // Loading happens only when "c" equals shift; any other count leaves the maps as cleared or
      // as they were.
      case RuneStorage3.shift =>
        (0L until RuneStorage3.shift)
          .map: i =>
            val k = c.method_71425(s"k${i}", 0)
            val v = c.method_71424(s"v${i}", 0)
            (i, k, v, c.method_71428(s"p${v}", emptyRuneKey.toString))
          .foreach: (_, k, _, p) =>
            val t = Identifier.method_12829(p)
            // An id that fails to parse comes back as null, and the entry is skipped, keeping any
            // earlier value for k.
            if null != t then
              contents.update(k, summon[Registry[Rune]].method_63535(t))
              ()
      case _ => ()
  override def writeData(c: WriteView): Unit =
    // Example: {1→A, 2→A, 5→B, 7→EmptyRune} gives {A→[1,2], B→[5]}; index i follows this map's
    // iteration order.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"3$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Pairs each key's four side-map values so they split into four arrays parallel to h and d.
      val (p1, p2) = v.map: ix =>
        ((heap0(ix), heap1(ix)), (heap2(ix), heap3(ix)))
      .unzip
      val (h0, h1) = p1.unzip
      val (h2, h3) = p2.unzip
      // missing entries come back as null and are stored as 0
      c.method_71473(s"x${i}0", h0.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473(s"x${i}1", h1.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473(s"x${i}2", h2.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473(s"x${i}3", h3.toArray.map[Int](x => if x == null then 0 else x))
      i += 1

  override final lazy given ComponentKey[Concrete] = RuneStorage3.key

private[mica] object RuneStorage3:
  val shift: RuneShift.RuneShift = RuneShift(3)
  final lazy given key: ComponentKey[RuneStorage3] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes3"), classOf[RuneStorage3])
