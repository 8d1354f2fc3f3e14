/*
 * Keeps a world's map from long positions to runes, plus four integer tables keyed by the same
 * positions, and moves them to and from save views. readData can wipe all five maps, then loads
 * runes only when the stored "c" value equals shift. writeData groups positions by rune and writes
 * one numbered block of keys per rune.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import scala.language.unsafeNulls
import scala.util.chaining.given

import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.*

import net.minecraft.storage.WriteView
import net.minecraft.storage.ReadView

private[mica] case class RuneStorage729(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
  // Lookups of absent positions give EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage729
  final override given ComponentKey[Concrete] = RuneStorage729.key
  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so a missing flag also clears all five maps.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    // Only data stored with this storage's shift is accepted
    c.method_71425("c", -1) match
      case RuneStorage729.shift =>
        for
          // Runs shift times, reading indexed keys from 0 to shift minus one.
          i <- 0L until RuneStorage729.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        do
          // Option drops a null parse result, leaving that position unchanged.
          Option(Identifier.method_12829(p)).foreach: r =>
            contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Block number, so n runes write blocks 0 to n-1 in map iteration order.
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("729" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // Splits each position into two halves, kept as parallel arrays in the same order.
      val (h, l) = v
        .map(unpackLong)
        .unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v
        .map: x =>
          ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Missing heap values are stored as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1

private[mica] object RuneStorage729:
  val shift: RuneShift.RuneShift = 729
  /**
   * One shared key for every instance, registered under mica:runes729.
   */
  final given key: ComponentKey[RuneStorage729] = ComponentRegistry
    .getOrCreate(Identifier.method_60655("mica", "runes729"), classOf[RuneStorage729])
