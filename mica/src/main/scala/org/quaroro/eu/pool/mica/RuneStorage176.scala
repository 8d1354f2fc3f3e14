/*
 * Keeps, per world, a map from long keys to runes plus four long-to-int side maps, and moves them
 * through the read and write codecs as a component bound to the companion's key. readData may
 * clear all five maps, then fills contents only when the stored count equals shift. writeData
 * groups keys by rune, skips EmptyRune, and writes one numbered group of entries per remaining
 * rune.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368 as Read
import net.minecraft.class_11372 as Write
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import org.quaroro.eu.pool.mica.RuneShift.*

private[mica] case class RuneStorage176
  ( world: net.minecraft.class_1937
  , contents: Long2ObjectMap[Rune] = Duck.mkMap()
  , heap0: Long2IntMap = new Long2IntOpenHashMap()
  , heap1: Long2IntMap = new Long2IntOpenHashMap()
  , heap2: Long2IntMap = new Long2IntOpenHashMap()
  , heap3: Long2IntMap = new Long2IntOpenHashMap()
  ) extends AbstractRuneStorage:

  override type Concrete = RuneStorage176

  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: Read): Unit =
    // The flag defaults to true, so all five maps are cleared unless the data sets it to false.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    end if
    // only the 176-entry layout is accepted
    c.method_71425("c", -1L) match
      case RuneStorage176.shift =>
        (0L until RuneStorage176.shift)
          .map: i =>
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            // The palette id is chosen by the value read for this index, so several keys can share
            // one id; a missing id falls back to the empty rune key.
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          .foreach { case (i, k, v, p) =>
            val t = class_2960.method_12829(p)
            // A null parse result leaves this key unset.
            Option(t).foreach: r =>
              contents.update(k, byHavingRegistry.method_63535(r))
          }
      case _ => ()

  end readData

  override def writeData(c: Write): Unit =
    // Example: keys 1 and 5 holding rune A give the entry A -> (1, 5), and i numbers each such
    // group from 0.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for p <- palette do
      val (r, s) = p
      val ns = registryFor(byHavingRegistry).method_10221(r)
      c.method_71469(s"176$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // unpackLong splits each key into two parts, written as arrays in the same order as s.
      val (h, l) = s.map(x => unpackLong(x)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = s.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null values are written as 0.
      c.method_71473(s"x$i" + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x$i" + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x$i" + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x$i" + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))

      i += 1
    end for

  end writeData

  override given ComponentKey[Concrete] = RuneStorage176.key

end RuneStorage176

private[mica] object RuneStorage176:

  val shift: RuneShift = 176

  given key: ComponentKey[RuneStorage176] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes176"), classOf[RuneStorage176])

end RuneStorage176
