/*
 * Stores, per world, a map from long keys to runes plus four int maps that use the same keys, and
 * moves them to and from the read and write views. readData may first clear every map, then fills
 * contents only when the stored "c" count equals shift. writeData groups the keys by rune, leaving
 * out EmptyRune, and writes each rune's identifier parts, its split keys and the four heap values
 * for each key under index-suffixed names.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier

import collection.convert.ImplicitConversions._

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import Duck.{*, given}

private[mica] case class RuneStorage673(world: World,
                                        contents: Long2ObjectMap[Rune] = mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap,
                                        heap1: Long2IntMap = new Long2IntOpenHashMap,
                                        heap2: Long2IntMap = new Long2IntOpenHashMap,
                                        heap3: Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage:

  override type Concrete = RuneStorage673
  override given ComponentKey[Concrete] = RuneStorage673.key

  // Makes get on an absent key return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear

    // The stable-identifier pattern matches only a value equal to shift (673); any other value,
    // including the -1 default, leaves contents as it is.
    c.method_71425("c", -1) match
      case RuneStorage673.shift =>
        for
          i <- 0L until RuneStorage673.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
          // Option turns a null parse result into no entry, so that index is skipped and null is
          // never stored.
          r <- Option(Identifier.method_12829(p))
        do contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()
  }

  override def writeData(c: WriteView): Unit = {
    // Turns contents into a map from rune to its keys; removing EmptyRune means empty slots are
    // not written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(f"673$i", ns.method_12836)
      c.method_71469(f"p$i", ns.method_12832)

      // unpackLong splits each key into two parts, kept as two parallel arrays in the same order
      // as v.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(f"h$i", h.toArray)
      c.method_71473(f"d$i", l.toArray)

      // Values follow the order of v, so position j in each x array matches position j in h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473(f"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(f"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(f"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(f"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))

      i += 1
  }

private[mica] object RuneStorage673:
  /**
   * readData accepts stored data only when its "c" count equals this value.
   */
  val shift: RuneShift.RuneShift = 673

  given key: ComponentKey[RuneStorage673] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes673"), classOf[RuneStorage673])
