/*
 * Keeps a per-world map from packed long positions to runes, plus four parallel long-to-int side
 * tables, as a registered component that is read from and written to storage views. Reading may
 * first clear all five maps, then rebuilds runes from indexed keys only when the stored count
 * equals the shift value. Writing groups positions by rune, drops empty runes and writes one
 * numbered set of keys per remaining rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage198(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Lookups of absent positions return EmptyRune, which writeData then removes from the palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage198

  final override given ComponentKey[Concrete] = RuneStorage198.key

  override def readData(c: ReadView): Unit =
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // only a stored count of exactly 198 entries is accepted
    val count = c.method_71425("c", -1)
    count match
      // A stable identifier in a case pattern is compared by equality, so this branch runs only
      // when count equals shift.
      case RuneStorage198.shift =>
        val items =
          for
            i <- 0L until RuneStorage198.shift
            k = c.method_71425("k" + i, 0L)
            v = c.method_71424("v" + i, 0)
            // The palette key is chosen by the stored value v, not by i; the empty rune's id
            // string is the fallback.
            p = c.method_71428("p" + v, emptyRuneKey.toString())
          yield (i, k, v, p)
        for (i, k, v, p) <- items do
          val t: class_2960 = class_2960.method_12829(p)
          // An id that fails to parse comes back null and is skipped, so that position stays at
          // the default.
          Option(t).foreach: r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  end readData

  override def writeData(c: WriteView): Unit =
    // This inverts contents into rune to positions: {1->A, 2->A, 3->B} gives A->[1,2] and B->[3],
    // each then written under its own index.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      // per palette entry: namespace, path, unpacked positions and heap values
      c.method_71469(s"198${i}", ns.method_12836)
      c.method_71469(s"p${i}", ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)
      val (x, y) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = x.unzip
      val (x2, x3) = y.unzip
      // Null heap values are written as 0, so each of the four arrays keeps the length of the
      // position array.
      c.method_71473(s"x${i}0", x0.toArray.map(n => if n == null then 0 else n.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(n => if n == null then 0 else n.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(n => if n == null then 0 else n.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(n => if n == null then 0 else n.intValue))
      i += 1

private[mica] object RuneStorage198:
  val shift: RuneShift.RuneShift = RuneShift(198)

  given key: ComponentKey[RuneStorage198] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes198"), classOf[RuneStorage198])
