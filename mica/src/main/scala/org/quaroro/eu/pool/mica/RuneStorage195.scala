/*
 * Keeps a world component that maps long keys to runes, with four parallel long-to-int maps
 * holding more integers per key. Writing groups the keys by rune into an indexed palette and
 * stores each rune's identifier, its unpacked keys and the four heap columns. Reading may first
 * clear all state. It then loads runes by parsed identifier only when the version field equals the
 * shift of 195. The companion object supplies the component key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.storage.{ReadView, WriteView}

import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.ladysnake.cca.api.v3.component.ComponentKey

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap as HashMapI

import net.minecraft.world.World

import net.minecraft.class_2960

import AAA_Macros.{*, given}

import RuneShift.RuneShift

private[mica] case class RuneStorage195(val world: World,
                                val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                val heap0: Long2IntMap = new HashMapI,
                                val heap1: Long2IntMap = new HashMapI,
                                val heap2: Long2IntMap = new HashMapI,
                                val heap3: Long2IntMap = new HashMapI)
  extends AbstractRuneStorage:

  import RuneStorage195.key

  // Looking up an absent key returns EmptyRune, not null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage195

  override def readData(c: ReadView): Unit =
    // Because the default is true, a view without "m" also wipes the map and all four heaps before
    // loading.
    if c.method_71433("m", true) then
      this.contents.clear
      heap0.clear; heap1.clear; heap2.clear; heap3.clear
    // Any other version, including the default of -1 when the field is missing, loads nothing
    // beyond the optional clear.
    val vers = c.method_71425("c", -1)
    vers match
      case RuneStorage195.shift =>
        // Reads exactly 195 indexed entries, 0 through 194, with missing fields falling back to 0
        // or to the empty rune's identifier.
        val read = for i <- 0L until RuneStorage195.shift yield
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)

        for (i, k, v, p) <- read do
          // A null parse result is skipped by the Option, so that key keeps its current rune.
          Option(class_2960.method_12829(p)).foreach(r => this.contents(k) = byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to keys, e.g. {1->A, 2->A, 3->B} becomes A->[1,2], B->[3], and
    // drops keys holding EmptyRune.
    val palette = this.contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("195" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // Each key is split by unpackLong into two parts, written as the parallel h and d arrays.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Heap values are gathered in the same key order, so position j of every x array matches
      // position j of h and d.
      val (x, y) = v.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x))).unzip
      val (x0, x1) = x.unzip
      val (x2, x3) = y.unzip
      // missing heap entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1

  final override lazy given ComponentKey[Concrete] = RuneStorage195.key

private[mica] object RuneStorage195:
  val shift: RuneShift = 195

  /**
   * Registered lazily under the "mica" namespace with path "runes195".
   */
  final lazy given key: ComponentKey[RuneStorage195] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes195"),
    classOf[RuneStorage195])
