/*
 * Keeps a per-world component that maps long keys to Rune values, with four long-to-int maps that
 * writeData reads using the same keys. readData may first clear all five maps, then fills contents
 * only when the "c" entry equals RuneStorage298.shift, resolving each stored identifier through
 * the Rune registry. writeData groups keys by rune and emits one numbered block per rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*

import RuneShift.*
import Duck.*

private[mica] case class RuneStorage298(world: World,
  val contents: Long2ObjectMap[Rune] = mkMap(),
  val heap0: Long2IntMap = Long2IntOpenHashMap(),
  val heap1: Long2IntMap = Long2IntOpenHashMap(),
  val heap2: Long2IntMap = Long2IntOpenHashMap(),
  val heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage298
  final override given ComponentKey[Concrete] = RuneStorage298.key
  // Absent keys read back as EmptyRune instead of a null.
  contents.defaultReturnValue(EmptyRune)
  def readData(c: ReadView): Unit =
    // Clearing happens only in this branch; otherwise read entries are added to what is already
    // held.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // only the 298-entry layout is accepted
    c.method_71425("c", -1L) match
      case RuneStorage298.shift =>
        for
          i <- 0L until RuneStorage298.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          // A null parse result becomes None through Option, so that entry is skipped.
          r <- Option(class_2960.method_12829(p))
        do
          contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()
    end match
  def writeData(c: WriteView): Unit =
    // Inverts the map, e.g. {1→A, 2→A, 3→B} gives A→[1,2], B→[3]; the EmptyRune group is dropped.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"298$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Each key is split by unpackLong into two parts, written as separate "h" and "d" arrays.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // The four heap values are gathered per key in the same order as the split keys.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      // Block numbers follow the palette's iteration order.
      i += 1
    end for
  end writeData
end RuneStorage298
private[mica] object RuneStorage298:
  val shift: RuneShift = RuneShift(298)
  /**
   * Component key registered under "mica"/"runes298"; given so the class can supply it as
   * Concrete's key.
   */
  given key: ComponentKey[RuneStorage298] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes298"), classOf[RuneStorage298])
