/*
 * Keeps runes keyed by packed long positions, plus four position-to-int heaps, as a component
 * registered under the companion's key. readData optionally empties every map, then refills runes
 * from indexed entries. writeData groups positions by rune and writes each group with its
 * positions and heap values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{
  Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_1937
import net.minecraft.class_11368, net.minecraft.class_11372
import net.minecraft.class_2385
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

// Rune storage backed by a position-to-rune map and four integer heaps
private[mica] case
  class RuneStorage47( world: class_1937,
                       contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                       heap0: Long2IntMap = Long2IntOpenHashMap(),
                       heap1: Long2IntMap = Long2IntOpenHashMap(),
                       heap2: Long2IntMap = Long2IntOpenHashMap(),
                       heap3: Long2IntMap = Long2IntOpenHashMap() )
extends AbstractRuneStorage:

  /* The concrete storage type is this class. */
  override type Concrete = RuneStorage47

  // Missing positions read as the empty rune.
  contents.defaultReturnValue(EmptyRune)

  // When flag m is missing or true, all five maps are emptied first, so the read replaces data
  // instead of merging.
  override def readData(c: class_11368): Unit =
    if c.method_71433("m", true) then
      contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    // Entries load only when the stored count c equals the shift; a missing c reads as -1 and
    // nothing loads.
    c.method_71425("c", -1) match
    case RuneStorage47.shift =>
      for
        ( i, k, v, p) <- (0L until RuneStorage47.shift).map: i =>
          val k: Long = c.method_71425(s"k$i", 0L)
          val v: Int = c.method_71424(s"v$i", 0)
          // The rune key is looked up by the stored value v, not by the index i, and defaults to
          // the empty rune's key.
          val p: String = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        t = class_2960.method_12829(p)
        // Keys that parse to null are skipped.
        if t != null
      do contents(k) = summon[class_2385[Rune]].method_63535(t)
    case _ => ()

  override def writeData(c: class_11372): Unit =
    // Inverts the map into rune-to-positions, dropping the empty rune so unset positions are not
    // written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"47$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // unpackLong splits each position into two halves, written as the parallel arrays h and d.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Heap values follow the same position order, so index j of every x array matches position
      // j.
      val (p1, p2) = v.map { x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }.unzip
      val (x0, x1) = p1.unzip; val (x2, x3) = p2.unzip
      c.method_71473(s"x$i" + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

    end for
  end writeData

  override given ComponentKey[Concrete] = RuneStorage47.key

/** Holds the [[RuneShift]] and [[ComponentKey]] of [[RuneStorage47]]. */
private[mica] object RuneStorage47:

  import RuneShift.RuneShift

  /** [[RuneShift]] for the storage class. */
  val shift: RuneShift = RuneShift(47)

  /** Insures the correct [[ComponentKey]] for [[RuneStorage47]]. */
  given key: ComponentKey[RuneStorage47] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes47"), classOf[RuneStorage47] )
