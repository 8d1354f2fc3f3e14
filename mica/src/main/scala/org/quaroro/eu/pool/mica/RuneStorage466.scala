/*
 * Keeps a map from long keys to runes, plus four long-to-int maps, as a registered component that
 * loads from and saves to a view. readData can clear all five maps, then fills contents from
 * indexed entries. writeData groups keys by rune into a palette and writes, per palette index, the
 * rune's identifier parts, the split keys and the four int values for each key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.`map AsScala`

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import net.minecraft.class_2960

import RuneShift.RuneShift

private[mica] case class RuneStorage466
( world: World
, contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune]()
, heap0: Long2IntMap = Long2IntOpenHashMap()
, heap1: Long2IntMap = Long2IntOpenHashMap()
, heap2: Long2IntMap = Long2IntOpenHashMap()
, heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:

  // Lookups of absent keys return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage466
  override def readData(c: ReadView): Unit =
    if c.method_71433("m", true)
    then
      // Clearing happens only when the "m" read returns true; otherwise loaded entries are added
      // to what is already held.
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    val n = c.method_71425("c", -1)
    n match
      // Loading runs only when the "c" value equals shift; any other value loads nothing.
      case RuneStorage466.shift =>
        for i <- 0L until RuneStorage466.shift
          k = c.method_71425(s"k${i}", 0)
          v = c.method_71424(s"v${i}", 0)
          p = c.method_71428(s"p${v}", emptyRuneKey.toString)
        do
          val t = class_2960.method_12829(p)
          // Entries whose identifier fails to parse are skipped.
          if t != null
          then
            contents.update(k, Rune.byHavingRegistry.method_63535(t))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to keys, for example {1→A, 2→A, 3→B} gives A→[1,2] and B→[3];
    // EmptyRune slots are dropped.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach: (k, v) =>
      val ns = Rune.byHavingRegistry.registryFor.method_10221(k)
      c.method_71469(s"${RuneStorage466.shift}${i}", ns.method_12836())
      c.method_71469(s"p${i}", ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)
      // Values are taken in key order, so each x array lines up with h and d by position.
      val (p1, p2) = v.map( x => ( (heap0(x), heap1(x))
                                 , (heap2(x), heap3(x))
                                 ) ).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x))
      i += 1

  override final lazy given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage466.key

private[mica] object RuneStorage466:
  val shift: RuneShift = RuneShift(466)

  given key: ComponentKey[RuneStorage466] =
    // Every instance resolves the same component id, mica:runes466.
    ComponentRegistry.getOrCreate[RuneStorage466](class_2960.method_60655("mica", "runes466"), classOf[RuneStorage466])
