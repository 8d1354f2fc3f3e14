/*
 * Keeps per-world runes keyed by packed long positions, plus four int maps on the same keys, and
 * moves them to and from saved views. readData may clear every map, then loads runes only when the
 * stored count equals shift. writeData groups positions by rune and writes one indexed set of
 * arrays per rune.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift
import Duck.mkMap

import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage254(
        world: World,
        contents: Long2ObjectMap[Rune] = mkMap(),
        heap0: Long2IntMap = Long2IntOpenHashMap(),
        heap1: Long2IntMap = Long2IntOpenHashMap(),
        heap2: Long2IntMap = Long2IntOpenHashMap(),
        heap3: Long2IntMap = Long2IntOpenHashMap()
  ) extends AbstractRuneStorage:
    override type Concrete = RuneStorage254
    // Absent positions read as EmptyRune instead of null; writeData drops that group.
    contents.defaultReturnValue(EmptyRune)
    override
    def readData(c: ReadView): Unit =
      // When the flag under "m" (default true) is set, all five maps are emptied, so loading
      // replaces rather than merges.
      if c.method_71433("m", true) then
        contents.clear()
        heap0.clear()
        heap1.clear()
        heap2.clear()
        heap3.clear()
      // only the 254-entry layout is understood; any other count reads nothing
      val entries = c.method_71425("c", -1L) match
        case RuneStorage254.shift =>
          for
            i <- 0L until RuneStorage254.shift
            k = c.method_71425("k" + i, 0L)
            v = c.method_71424("v" + i, 0)
            p = c.method_71428("p" + v, emptyRuneKey.toString)
          yield (i, k, v, p)
        case _ => IndexedSeq.empty
      for (_, k, v, p) <- entries do
          // Ids that fail to parse give null and are skipped, leaving that position unchanged.
          val t = class_2960.method_12829(p)
          if t != null then contents.update(k, byHavingRegistry[Rune].method_63535(t))
    override
    def writeData(c: WriteView): Unit =
      // positions grouped by rune, written one palette entry per rune
      val palette = contents.groupMap(_._2)(_._1) - EmptyRune
      // One counter suffixes each rune's name, coordinate and heap keys, so they pair up.
      var i = 0
      for (k, v) <- palette do
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469("254" + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())
        // A rune at two positions yields h0 and d0 of length 2.
        val (h, l) = (for x <- v yield unpackLong(x)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        // Heap values follow the position order, so x arrays align with h and d; missing keys give
        // 0.
        val (p1, p2) = (for x <- v yield ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1
    override given ComponentKey[Concrete] = RuneStorage254.key

private[mica] object RuneStorage254:
    val shift: RuneShift = 254
    given key: ComponentKey[RuneStorage254] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes254"), classOf[RuneStorage254])
