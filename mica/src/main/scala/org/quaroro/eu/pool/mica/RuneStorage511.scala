/*
 * Keeps a per-world map from packed long positions to runes, plus four parallel int maps per
 * position, and saves or restores it through a read/write view. writeData groups positions by rune
 * and writes one numbered block per rune: its id as namespace and path, the split positions, and
 * the four heap values in matching order. readData optionally clears all maps, then rebuilds rune
 * entries only when the stored "c" value equals the companion's shift.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage511
(
  val world: World,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Lookups of positions never set return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  
  override type Concrete = RuneStorage511
  final override given ComponentKey[Concrete] = RuneStorage511.key
    
  override def readData(c: ReadView): Unit =
    // A missing "m" flag counts as true, so all state is replaced; false merges into existing
    // entries.
    if c.method_71433("m", true)
    then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    
    c.method_71425("c", -1L) match
      case RuneStorage511.shift =>
        for
          i <- 0L until RuneStorage511.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
          // Option drops a null parse result, so that entry is skipped.
          r <- Option(class_2960.method_12829(p))
        do
          contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()
    end match
  end readData

  override def writeData(c: WriteView): Unit =
    // each rune maps to the packed positions it occupies
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"511$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // A position missing from a heap map yields that map's default return value.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    end for
  end writeData
end RuneStorage511

private[mica] object RuneStorage511:
  val shift = RuneShift(511)
  final given key: ComponentKey[RuneStorage511] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes511"),
      classOf[RuneStorage511]
    )
  end key
end RuneStorage511
