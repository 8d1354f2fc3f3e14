/*
 * A per-world Cardinal Components store that maps long keys to Runes and keeps four parallel
 * long-to-int maps alongside. readData may first clear all five maps, then loads entries only when
 * the stored "c" value equals the companion's shift of 42. writeData groups keys by rune into a
 * palette and writes each rune's identifier, its keys split by unpackLong, and their four heap
 * values. The companion holds that shift and the component key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2ObjectMap as Long2ObjectMapJ
import it.unimi.dsi.fastutil.longs.Long2IntMap as Long2IntMapJ
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap as Long2IntOpenHashMapJ

import RuneShift.RuneShift

/** Rune storage with a shift of 42.
  */
private[mica] case class RuneStorage42(world: World, contents: Long2ObjectMapJ[Rune] = Duck.mkMap(), heap0:Long2IntMapJ = Long2IntOpenHashMapJ(), heap1: Long2IntMapJ = Long2IntOpenHashMapJ(), heap2: Long2IntMapJ = Long2IntOpenHashMapJ(), heap3: Long2IntMapJ = Long2IntOpenHashMapJ()) extends AbstractRuneStorage:
  // Lookups of absent keys yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage42

  final override given ComponentKey[Concrete] = RuneStorage42.key

  override def readData(c: ReadView): Unit =
    // When the flag is true, or absent and so defaulting to true, the loaded data replaces the
    // current maps; when false, it merges into them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    
    (c.method_71425("c", -1): @unchecked) match
      case RuneStorage42.shift =>
        for
          i <- 0L until RuneStorage42.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
          // A null parse result becomes None, so that index is skipped.
          r <- Option(class_2960.method_12829(p))
        do
          contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()
  end readData

  override def writeData(c: WriteView): Unit =
    // For example, contents {1→A, 2→A, 3→B} gives A→[1,2] and B→[3]; entries holding EmptyRune are
    // dropped.
    val palette: Map[Rune, Iterable[java.lang.Long]] = contents.groupMap(_._2)(_._1) - EmptyRune

    // Each rune's keys share the suffix i, in the Map's iteration order.
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"42$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // heap values come back boxed; missing ones are written as 0
      val (p1, p2) = 
        // All four heaps are read in one pass, so each x array lines up index by index with the h
        // and d arrays.
        v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1

private[mica] object RuneStorage42:
  val shift: RuneShift = 42
  final given key: ComponentKey[RuneStorage42] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes42"), classOf[RuneStorage42])
