/*
 * Keeps a per-world map from long keys to Rune values, plus four long-to-int side maps, and moves
 * it to and from a saved component. readData optionally clears all five maps, then loads up to
 * shift entries only when the stored count equals shift. writeData groups keys by Rune and writes
 * one indexed record per non-empty rune.
 */
package org.quaroro.eu.pool.mica

import scala.jdk.CollectionConverters.*

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import RuneShift.RuneShift

private[mica] case class RuneStorage348(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:

  // Lookups of absent keys return EmptyRune, so unset positions read as empty.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage348

  final override given ComponentKey[Concrete] = RuneStorage348.key

  override def readData(c: class_11368): Unit =
    // When the flag reads true, or is absent given that fallback, all five maps are emptied before
    // loading.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Only a stored count equal to shift loads entries; any other value, including the fallback
    // -1, leaves the maps untouched.
    c.method_71425("c", -1) match
      case RuneStorage348.shift =>
        for
          i <- 0L until RuneStorage348.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString())
        do
          val t = class_2960.method_12829(p)
          // Names that fail to parse give null and are skipped, so that key keeps reading as
          // EmptyRune.
          if t != null then
            contents.asScala.update(k, byHavingRegistry[Rune].method_63535(t))
      case _ => ()
  end readData

  override def writeData(c: class_11372): Unit =
    // Inverts contents into rune → keys, e.g. {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}, and drops
    // the EmptyRune group.
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("348" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Heap values are gathered in the same key order, so entry j of each x array matches entry j
      // of h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x))
      i += 1
    end for
  end writeData

end RuneStorage348

private[mica] object RuneStorage348:
  val shift: RuneShift = 348

  /**
   * Registers the component under the identifier mica:runes348.
   */
  given key: ComponentKey[RuneStorage348] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes348"), classOf[RuneStorage348])

end RuneStorage348
