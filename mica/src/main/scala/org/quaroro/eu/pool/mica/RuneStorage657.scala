/*
 * Stores a per-world component that maps long keys to Rune values, plus four Long2IntMap side
 * tables keyed the same way. readData may first clear all five maps, then loads key and identifier
 * pairs only when the stored count equals 657, resolving each through the Rune registry. writeData
 * groups keys by rune into a palette and writes, for each palette slot, the rune's identifier, the
 * split keys and the four side-table values. The companion supplies the component key that the
 * given resolves to.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.`map AsScala`

import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import RuneShift.RuneShift

private[mica] case class RuneStorage657( world: World, contents: Long2ObjectMap[Rune] = Duck.mkMap(), heap0: Long2IntMap = new Long2IntOpenHashMap(), heap1: Long2IntMap = new Long2IntOpenHashMap(), heap2: Long2IntMap = new Long2IntOpenHashMap(), heap3: Long2IntMap = new Long2IntOpenHashMap() ) extends AbstractRuneStorage:
  override type Concrete = RuneStorage657
  override def readData(c: ReadView): Unit =
    // Flag "m" defaults to true, so a view that lacks it replaces the existing data instead of
    // merging into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    val n = c.method_71425("c", -1)
    n match
      // A qualified name is a stable-identifier pattern, so this matches only when n equals 657;
      // any other value, including the -1 default, loads nothing.
      case RuneStorage657.shift =>
        for
          i <- 0L until RuneStorage657.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        do
          val t = class_2960.method_12829(p)
          // An unparsable identifier gives null, and that entry is skipped.
          for r <- Option(t) do
            contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()
  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to keys and drops EmptyRune, e.g. {1->A, 2->A, 3->B} gives
    // {A->[1,2], B->[3]}, written as slots 0 and 1 in iteration order.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("657" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray )
      c.method_71473("d" + i, l.toArray )
      val (p1, p2) = (for x <- v yield ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null side-table values are written as 0.
      c.method_71473("x" + i + "0", x0.toArray.map( x => if x == null then 0 else x ) )
      c.method_71473("x" + i + "1", x1.toArray.map( x => if x == null then 0 else x ) )
      c.method_71473("x" + i + "2", x2.toArray.map( x => if x == null then 0 else x ) )
      c.method_71473("x" + i + "3", x3.toArray.map( x => if x == null then 0 else x ) )
      i += 1
  override given ComponentKey[Concrete] = RuneStorage657.key
  locally[Unit]:
    // Lookups for absent keys return EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)

private[mica] object RuneStorage657:
  val shift: RuneShift = 657
  lazy given key: ComponentKey[RuneStorage657] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes657"), classOf[RuneStorage657])
