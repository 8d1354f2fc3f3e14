/*
 * Persists a per-world component that maps long positions to runes, alongside four parallel
 * long-to-int tables, under the id ("mica", "runes91"). readData can wipe all five maps, then
 * loads at most 91 indexed position/rune entries when the stored count matches shift. writeData
 * groups stored positions by rune and writes each group's rune id, its split positions and its
 * heap values under keys suffixed by the group index.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.quaroro.eu.pool.mica.Duck.mkMap
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage91:
  /**
   * Lazy, so the registry lookup runs only on first use of the key.
   */
  final lazy given key: ComponentKey[RuneStorage91] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes91"), classOf[RuneStorage91])
  /**
   * Used as the expected stored count "c" and as the read loop bound.
   */
  val shift: RuneShift = 91
private[mica] case class RuneStorage91(world: class_1937,
                                       contents: Long2ObjectMap[Rune] = mkMap(),
                                       heap0: Long2IntMap = new Long2IntOpenHashMap,
                                       heap1: Long2IntMap = new Long2IntOpenHashMap,
                                       heap2: Long2IntMap = new Long2IntOpenHashMap,
                                       heap3: Long2IntMap = new Long2IntOpenHashMap)
extends AbstractRuneStorage:
  override type Concrete = RuneStorage91
  // Lookups of absent positions yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so data without "m" clears all maps first.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // The default -1 never matches 91, so missing "c" skips loading; any clear above still
    // happens.
    c.method_71425("c", -1) match
      case RuneStorage91.shift =>
        (0L until RuneStorage91.shift).map(i =>
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        ).foreach((i, k, v, p) =>
          Option(class_2960.method_12829(p)).foreach(r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)))
      case _ => ()
  end readData
  override def writeData(c: class_11372): Unit =
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Groups get suffixes 0, 1, 2…, e.g. the second rune writes "p1", "h1" and "x10".
    var i = 0
    palette.foreach((k, v) =>
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469("91" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    )
  end writeData
  /**
   * Reuses the companion's key so every instance shares one registration.
   */
  override final lazy given ComponentKey[Concrete] = RuneStorage91.key
