/*
 * Keeps a per-world map from positions to runes, plus four position-to-int maps, and saves and
 * loads them through component views. writeData groups positions by rune and writes each group's
 * identifier parts, split positions and heap values as parallel arrays. readData may clear all
 * state first, then reads entries only when the stored marker matches the companion's shift, whose
 * key the instance exposes as a given.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.
  { Long2IntMap
  , Long2IntOpenHashMap
  , Long2ObjectMap
  }
import net.minecraft.class_2960 as Identifier
import net.minecraft.storage.
  { ReadView
  , WriteView
  }
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.
  { ComponentKey
  , ComponentRegistry
  }

import RuneShift.*

private[mica]
case class RuneStorage410
  ( world: World
  , contents: Long2ObjectMap[Rune] = Duck.mkMap()
  , heap0: Long2IntMap = new Long2IntOpenHashMap
  , heap1: Long2IntMap = new Long2IntOpenHashMap
  , heap2: Long2IntMap = new Long2IntOpenHashMap
  , heap3: Long2IntMap = new Long2IntOpenHashMap
  ) extends AbstractRuneStorage:
  override type Concrete = RuneStorage410
  // Absent positions read back as EmptyRune instead of null.
  contents defaultReturnValue EmptyRune
  override
  def readData (c: ReadView): Unit =
    val m = c method_71433 ("m", true)
    // The flag defaults to true, so a view without it replaces all state; false layers the read
    // entries over what is already held.
    if m then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    (c method_71425 ("c", -1L)) match
    // Any other value of c reads nothing, since the default case does nothing.
    case RuneStorage410.shift =>
      for
        i <- 0L until RuneStorage410.shift
        k = c method_71425 (s"k$i", 0L)
        v = c method_71424 (s"v$i", 0)
        // The identifier is looked up by the stored value v, not by i, so indices that share v
        // share one identifier.
        p = c method_71428 (s"p$v", emptyRuneKey.toString)
      do
        val t = Identifier method_12829 p
        // unparsable identifiers are skipped
        Option(t) foreach: r =>
          contents(k) = byHavingRegistry[Rune] method_63535 r
    case _ => ()
  override
  def writeData (c: WriteView): Unit =
    // rune => positions holding it, empty runes left out
    val palette = (contents.groupMap(_._2)(_._1)
      - EmptyRune)
    // i numbers each rune group; every key of that group carries this suffix, which keeps its
    // arrays paired.
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]) method_10221 k
      c.method_71469("410" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = (v map unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Heap values follow the order of v, so index j in each x array matches index j in h and d.
      val (p1, p2) = (v map (x => (
        ((heap0(x), heap1(x)): @annotation.nowarn,
         (heap2(x), heap3(x))))
      )).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap values are written as 0
      c.method_71473("x" + i + "0", x0.toArray map (_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray map (_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray map (_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray map (_.asInstanceOf[Int]))
      i += 1
  override
  given ComponentKey[Concrete] =
    RuneStorage410.key
end RuneStorage410

private[mica]
object RuneStorage410:
  /**
   * This is both the marker readData requires under c and the number of entries it reads.
   */
  val shift: RuneShift = 410
  given key: ComponentKey[RuneStorage410] =
    ComponentRegistry getOrCreate (
      Identifier method_60655 ("mica", "runes410"),
      classOf[RuneStorage410]
    )
end RuneStorage410
