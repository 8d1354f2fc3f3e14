/*
 * Keeps a per-world map from long keys to Rune values, plus four parallel long-to-int maps, and
 * saves and loads them as a component registered under the companion's key. Loading may first
 * clear every map, then reads entries only when the stored "c" value equals shift. Saving groups
 * keys by rune and writes, for each rune, its identifier parts, the split keys and the four maps'
 * values, all in the same key order.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World

private[mica] case class RuneStorage532(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage {

  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage532

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so a view without "m" still clears every map first.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Any other "c" value, including the -1 default, loads nothing.
    val data = c.method_71425("c", -1L) match
      case RuneStorage532.shift =>
        for
          i <- 0L until RuneStorage532.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          // The name is looked up by the value read for v, not by i, so several entries can share
          // one name.
          p = c.method_71428(s"p$v", emptyRuneKey.toString())
        yield (i, k, v, p)
      case _ => IndexedSeq.empty
    for (i, k, v, p) <- data do
      val t = Identifier.method_12829(p)
      // A null identifier skips the entry, leaving contents unchanged for that key.
      Option(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))

  override def writeData(c: WriteView): Unit =
    // Keys explicitly mapped to EmptyRune form their own group, and it is dropped here.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"532$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // The four arrays follow v's order, so index j in each belongs to the j-th key of this rune.
      val (p1, p2) = v.map { x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // heap entries missing for a position come out as null and are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(x => x.asInstanceOf[Int]))
      i += 1

  final override given ComponentKey[Concrete] = RuneStorage532.key
}

private[mica] object RuneStorage532:
  import org.ladysnake.cca.api.v3.component.ComponentRegistry

  val shift: RuneShift.RuneShift = RuneShift(532)
  final given key: ComponentKey[RuneStorage532] =
    ComponentRegistry.getOrCreate(
      Identifier.method_60655("mica", "runes532"),
      classOf[RuneStorage532])
