/*
 * Stores a per-world map from long keys to Rune values, alongside four long-to-int maps, as a
 * component registered under the id mica:runes609. readData can clear all five maps and then fills
 * contents from indexed entries in c. writeData groups keys by rune into a palette and writes each
 * rune's id, split keys and heap values under names indexed by palette position.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Duck.*
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.jdk.CollectionConverters.*

private[mica] case class RuneStorage609(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage609
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit = {
    // Clearing all five maps first makes the read replace the stored state rather than merge into
    // it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Entries are read only when the "c" value equals shift; otherwise the maps keep their current
    // state.
    c.method_71425("c", -1) match
      case RuneStorage609.shift =>
        for
          i <- 0L until RuneStorage609.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do
          val t = class_2960.method_12829(p)
          // A null parsed identifier skips that entry; otherwise the rune found in the given
          // registry is stored under k.
          Option(t).foreach { r => contents.asScala.update(k, summon[class_2385[Rune]].method_63535(r)) }
        end for
      case _ => ()
  }

  override def writeData(c: class_11372): Unit = {
    val palette =
      // Inverts contents into rune to keys, dropping EmptyRune; for example {1→A, 2→A, 3→B} gives
      // A→[1,2] and B→[3].
      contents.asScala.groupMap(_._2)(_._1) - EmptyRune

    // Palette index that suffixes every field name written for one rune.
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune]
        .method_10221(k)
      c.method_71469(s"609$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // unpackLong splits each key into two parts, stored as parallel arrays.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Heap values are gathered in key order, so each array position lines up with the h and d
      // arrays.
      val (p1, p2) =
        v.map { k =>
          ((heap0(k), heap1(k)), (heap2(k), heap3(k)))
        }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x))
      i += 1
    end for
  }

  override final given ComponentKey[Concrete] =
    RuneStorage609.key
}

private[mica] object RuneStorage609:
  val shift: RuneShift = RuneShift(609)
  final given key: ComponentKey[RuneStorage609] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes609"), classOf[RuneStorage609])
end RuneStorage609
