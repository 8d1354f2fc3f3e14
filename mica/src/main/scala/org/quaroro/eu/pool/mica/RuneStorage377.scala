/*
 * Keeps a per-world map from packed long positions to runes, plus four long-to-int side maps, as a
 * component registered under the companion's key, and moves them to and from saved data. Reading
 * loads entries only when the stored "c" marker equals 377, each position pointing at a shared
 * identifier string. Writing groups positions by rune, leaves out empty runes, and stores each
 * group's identifier parts, split positions and side-map values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import scala.language.unsafeNulls
import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.class_2960
import net.minecraft.class_2385
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372

private[mica] object RuneStorage377:
  import RuneShift.RuneShift
  val shift: RuneShift = 377
  
  given key: ComponentKey[RuneStorage377] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes377"), classOf[RuneStorage377]
  )

private[mica] case class RuneStorage377(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
)
extends AbstractRuneStorage:

  override type Concrete = RuneStorage377
  override given ComponentKey[Concrete] = RuneStorage377.key
  
  // Lookups of unset positions give EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // The "m" flag defaults to true, so data without it replaces the current state, and only an
    // explicit false merges into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // A missing or different "c" value (default -1) skips loading, but the clearing above has
    // already run.
    c.method_71425("c", -1L) match
      case RuneStorage377.shift =>
        for
          i <- 0L until RuneStorage377.shift
          k = c.method_71425( "k" + i, 0L)
          v = c.method_71424( "v" + i, 0)

          // v indexes the "p" strings, so several positions can share one identifier: if v5 is 2,
          // position k5 takes its rune from "p2".
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        do
          // Strings that do not parse as an identifier are skipped, not stored.
          for r <- Option(class_2960.method_12829(p)) do
            contents(k) = summon[class_2385[Rune]].method_63535(r)
      case _ => ()
  
  override def writeData(c: class_11372): Unit = {
    // One palette entry per rune, holding all positions that carry it.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"377$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // All four heap values are read with the same position key and in the same order as the
      // positions, so each x array lines up with h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // The key is the palette index followed by the heap number, so for i = 2 this writes "x20".
      c.method_71473(s"x$i" + 0, x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x$i" + 1, x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x$i" + 2, x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x$i" + 3, x3.toArray.map(x => if x == null then 0 else x))
      i += 1
  }
