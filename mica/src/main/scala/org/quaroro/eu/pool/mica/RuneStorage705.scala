/*
 * Saves and loads a mapping from long keys to Rune values, plus four long-to-int side tables, as a
 * component registered under one shared key. readData reads up to 705 numbered
 * key/value/identifier entries and fills contents from them. writeData groups keys by Rune and
 * writes, for each Rune, its identifier, its split keys and their four heap values as parallel
 * arrays.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_1937
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372

private[mica] object RuneStorage705 {
  /**
   * 705 is used both as the expected "c" value and as the loop bound in readData.
   */
  val shift: RuneShift.RuneShift = 705
  final lazy given key: ComponentKey[RuneStorage705] = ComponentRegistry getOrCreate (class_2960 method_60655(
    "mica",
    "runes705"
  ), classOf[RuneStorage705])
}

private[mica] case class RuneStorage705(
    override val world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage {
  // Lookups of absent keys yield EmptyRune rather than null, and writeData leaves EmptyRune out of
  // the palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage705

  override def readData(c: class_11368): Unit = {
    // The "m" flag defaults to true, so input without it replaces all state, while false merges
    // new entries into the existing maps.
    if (c method_71433 ("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    (c method_71425 ("c", -1)) match {
      case RuneStorage705.shift =>
        for (
          x <- 0L until RuneStorage705.shift;
          k = c method_71425 ("k" + x, 0);
          v = c method_71424 ("v" + x, 0);
          p = c method_71428 ("p" + v, emptyRuneKey.toString)
        ) {
          // method_12829 can return null for an unparsable identifier, and Option then skips that
          // entry.
          val t = class_2960.method_12829(p)
          Option(t) foreach { r => contents(k) = byHavingRegistry method_63535 r }
        }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // This inverts contents, so {1→A, 2→A, 3→EmptyRune} becomes {A→[1, 2]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette foreach { tuple =>
      val (k, v) = tuple
      val ns = registryFor(byHavingRegistry) method_10221 k
      c.method_71469("705" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // unpackLong splits each key into two parts, stored as arrays in the same order as v.
      val (h, l) = (v map (unpackLong(_))).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Each key's four heap values are unzipped into four arrays aligned index by index with h
      // and d.
      val (x0, x1, x2, x3) = (v map { x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }).unzip match { case (p1, p2) => (p1.unzip, p2.unzip) match { case ((x0, x1), (x2, x3)) => (x0, x1, x2, x3) } }
      // missing heap entries come back as null and are stored as 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
    ()
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage705.key
}
