/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side tables, and saves and
 * loads them through a world component. Saving groups keys by rune into a palette and writes, per
 * palette slot, the rune's id parts, the split key halves and each key's four side-table values.
 * Loading rebuilds only the rune map, from numbered key and value entries, and only when the
 * stored layout tag equals the companion's `shift`.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil as fastutil
import fastutil.longs.{
  Long2IntMap as Long2Int, Long2IntOpenHashMap as LongInt,
  Long2ObjectMap as LongObj
}

import net.minecraft
import minecraft.class_2960 as Identifier
import minecraft.storage.{ReadView, WriteView}
import minecraft.world.World

import org.ladysnake.cca
import cca.api.v3.component.{ComponentKey, ComponentRegistry}

import Duck.mkMap
private[mica] case class RuneStorage227(
    val world: World,
    val contents: LongObj[Rune]  = mkMap(),
    val heap0:    Long2Int       = LongInt(),
    val heap1:    Long2Int       = LongInt(),
    val heap2:    Long2Int       = LongInt(),
    val heap3:    Long2Int       = LongInt(),
) extends AbstractRuneStorage:
  // Absent keys then look up as EmptyRune rather than a null rune.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage227

  final override given ComponentKey[Concrete] = RuneStorage227.key

  override def readData(c: ReadView): Unit =
    import c.*
    // The flag defaults to true when absent, so a load replaces existing state; when false, loaded
    // entries are added on top.
    if method_71433("m", true) then
      contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    // only the 227 layout is understood; anything else reads as no entries
    val entries = (method_71425("c", -1): @unchecked) match
      case RuneStorage227.shift =>
        // Reads as many numbered slots as `shift` gives.
        for i <- 0L until RuneStorage227.shift yield
          val k = method_71425(s"k$i", 0)
          val v = method_71424(s"v$i", 0)
          // The id string is looked up by the slot's value `v`, not its index `i`.
          val p = method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
      case _ => IndexedSeq.empty
    entries foreach { case (i, k, v, p) =>
      val t = Identifier.method_12829(p)
      // A null parse result skips the entry, leaving that key unset.
      Option(t) foreach { r =>
        contents(k) = byHavingRegistry[Rune].method_63535(r)
      }
    }

  override def writeData(c: WriteView): Unit =
    import c.*
    // Inverts the map, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}; empty-rune keys are
    // dropped.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach:
      case (k, v) =>
        val ns = registryFor[Rune].method_10221(k)
        method_71469(s"227$i", ns.method_12836)
        method_71469(s"p$i", ns.method_12832)
        // Each key is split in two; both arrays keep the order of `v`.
        val (h, l) = v.map(unpackLong(_)).unzip
        method_71473(s"h$i", h.toArray)
        method_71473(s"d$i", l.toArray)
        // Gathers the four side-table values for each key, in the same key order.
        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // keys missing from a heap are written as 0
        method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
        method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
        method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
        method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
        i += 1

private[mica] object RuneStorage227:
  val shift: RuneShift.RuneShift = RuneShift(227)

  /**
   * Registered under namespace "mica", path "runes227".
   */
  final given key: ComponentKey[RuneStorage227] = ComponentRegistry
    .getOrCreate(Identifier.method_60655("mica", "runes227"), classOf[RuneStorage227])
