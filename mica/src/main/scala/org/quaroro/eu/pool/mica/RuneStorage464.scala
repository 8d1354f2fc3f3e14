/*
 * Keeps, for each world, a map from long keys to runes plus four long-to-int side maps, exposed as
 * a component under one shared key. readData can clear all five maps first, then fills contents
 * only when the stored "c" value equals the shift. writeData groups keys by rune into a palette
 * and writes each group's id, keys and side-map values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2960

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage464:
  import RuneShift.{*, given}

  /**
   * The value 464 is both the "c" marker readData expects and its loop bound.
   */
  val shift: RuneShift = 464

  /**
   * Lazy, so the id mica:runes464 is only registered on first use; every instance reuses this key.
   */
  final lazy given key: ComponentKey[RuneStorage464] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes464"), classOf[RuneStorage464])
end RuneStorage464

private[mica] case class RuneStorage464(world: class_1937,
                                                            contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                                            heap0: longs.Long2IntMap = new longs.Long2IntOpenHashMap,
                                                            heap1: longs.Long2IntMap = new longs.Long2IntOpenHashMap,
                                                            heap2: longs.Long2IntMap = new longs.Long2IntOpenHashMap,
                                                            heap3: longs.Long2IntMap = new longs.Long2IntOpenHashMap)
    extends AbstractRuneStorage:

  import RuneShift.{*, given}

  override type Concrete = RuneStorage464

  // fastutil then returns EmptyRune instead of null for absent keys.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // When this read returns true, all five maps are emptied so loaded entries replace rather than
    // merge.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // A missing "c" reads as -1, so it never matches and contents stay unchanged.
    c.method_71425("c", -1) match
      case RuneStorage464.shift =>
        for
          i <- 0L until RuneStorage464.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do
          val t = class_2960.method_12829(p)
          // A null parse result is skipped by the Option, so no entry is set for it.
          Option(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
      case _ => ()
    end match
  end readData

  override def writeData(c: class_11372): Unit =
    // Example: {1→A, 2→A, 3→B} gives {A→[1,2], B→[3]}; EmptyRune positions are dropped.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette)
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"464$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // Each key is split by unpackLong into two parts, written as the parallel arrays h and d.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(x => x.asInstanceOf[Int]))
      i += 1
    end for
  end writeData

  final override lazy given ComponentKey[Concrete] = RuneStorage464.key
end RuneStorage464
