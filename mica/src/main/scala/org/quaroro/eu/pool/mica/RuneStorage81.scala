/*
 * Holds a per-world map from packed long positions to runes, along with four int maps keyed by the
 * same positions, and saves and loads them as a registered component. readData may clear all five
 * maps first, then loads entries only when the stored count equals shift. writeData groups
 * positions by rune, skips EmptyRune, and writes each rune's identifier, its positions as two int
 * arrays and the four int values for each position.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Duck.mkMap
import org.quaroro.eu.pool.mica.RuneShift.*
import org.quaroro.eu.pool.mica.RuneStorage81.key
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage81 {
  val shift = RuneShift(81);

  given key: ComponentKey[RuneStorage81] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes81"), classOf[RuneStorage81])
}

private[mica] case class RuneStorage81(world: class_1937,
                                       contents: Long2ObjectMap[Rune] = mkMap(),
                                       heap0: Long2IntMap = Long2IntOpenHashMap(),
                                       heap1: Long2IntMap = Long2IntOpenHashMap(),
                                       heap2: Long2IntMap = Long2IntOpenHashMap(),
                                       heap3: Long2IntMap = Long2IntOpenHashMap()) extends AbstractRuneStorage:
  override type Concrete = RuneStorage81;

  // absent positions read as EmptyRune
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so data without it replaces all five maps instead of merging into
    // them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    c.method_71425("c", -1) match {
      // This is an equality match against the stable value shift, so any other count, including
      // the default -1, loads nothing.
      case RuneStorage81.shift => for {
        i <- 0L until RuneStorage81.shift
        k = c.method_71425("k" + i, 0)
        v = c.method_71424("v" + i, 0)
        p = c.method_71428("p" + v, emptyRuneKey.toString)
      } yield (i, k, v, p)
      case _ => IndexedSeq.empty
    } foreach { (i, k, v, p) =>
      {
        val t = class_2960 method_12829 p
        // Identifiers that fail to parse are skipped, and that position keeps reading as
        // EmptyRune.
        if (t != null) {
          contents(k) = byHavingRegistry[Rune].method_63535(t)
        }
      }
    }

  override def writeData(c: class_11372): Unit =
    // This inverts contents into rune to positions, and dropping EmptyRune keeps default entries
    // out of the palette.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("81" + i, ns.method_12836)
      c.method_71469("p"+i, ns.method_12832)
      // Each packed position becomes a pair of ints, written as two parallel arrays in the order
      // of v.
      val (h, l) = (v map (unpackLong(_))).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = (for { x <- v } yield {
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null values are written as 0, so each array stays as long as the position arrays.
      c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
      i += 1
    }

  override given ComponentKey[Concrete] = key
