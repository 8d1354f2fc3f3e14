/*
 * Keeps a map from long keys to runes, defaulting to EmptyRune, plus four long-to-int tables, as a
 * component under the mica:runes335 key. writeData groups the non-empty runes and writes, for
 * each, its id strings, its unpacked keys and the tables' values for them. readData may clear
 * everything, then loads 335 indexed entries only when "c" equals shift.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960 as ResourceLocation
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}
import RuneShift.RuneShift
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage335(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:

  import Duck.{*, given}

  override type Concrete = RuneStorage335

  // Absent keys read as EmptyRune, not null; writeData drops EmptyRune from its palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // If the "m" read yields false, loaded entries are added over the existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Only a "c" equal to shift loads anything; the default -1 and any other value are ignored.
    c.method_71425("c", -1) match
      case RuneStorage335.shift =>
        for
          i <- 0L until RuneStorage335.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          // The id is read under "p" plus v, not i, so entries with equal v share one id.
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        do
          val t = ResourceLocation.method_12829(p)
          if t != null then contents.update(k, byHavingRegistry[Rune].method_63535(t))
      case _ => ()
    end match

  override def writeData(c: WriteView): Unit =
    // Keys 5 and 9 holding R, with key 7 empty, give R -> (5, 9); i = 0 then writes "3350" and
    // "p0".
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("335" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // These arrays follow the same key order as h and d.
      val (p1, p2) = v.map(x => (heap0(x) -> heap1(x), heap2(x) -> heap3(x))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing entries unbox to 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    end for

  final override given ComponentKey[Concrete] = RuneStorage335.key

private[mica] object RuneStorage335:
  val shift: RuneShift = 335

  given key: ComponentKey[RuneStorage335] =
    ComponentRegistry.getOrCreate(ResourceLocation.method_60655("mica", "runes335"), classOf[RuneStorage335])
