/*
 * Keeps a map from long keys to runes, plus four int side tables keyed by the same longs, and
 * moves them to and from a keyed data store. readData can clear everything first, then loads
 * entries only when the stored count matches shift, resolving each through a palette identifier.
 * writeData groups keys by rune, drops the empty rune, and writes one indexed block per rune with
 * its identifier, split keys and side-table columns.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.{ ComponentKey, ComponentRegistry }
import org.quaroro.eu.pool.mica.Rune.{ *, given }

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960

import it.unimi.dsi.fastutil.longs.{ Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap }

private[mica] case class RuneStorage765(
  val world: class_1937,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap,
  val heap1: Long2IntMap = new Long2IntOpenHashMap,
  val heap2: Long2IntMap = new Long2IntOpenHashMap,
  val heap3: Long2IntMap = new Long2IntOpenHashMap,
)
extends AbstractRuneStorage:

  override type Concrete = RuneStorage765

  // Lookups of absent keys return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // When m is absent it defaults to true, so tables are cleared; if m is false, loaded entries
    // merge into the existing contents.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any count other than shift, including a missing one read as -1, loads nothing beyond the
    // optional clear.
    c.method_71425("c", -1L) match
    case RuneStorage765.shift =>
      (0L until RuneStorage765.shift)
        .map: i =>
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          // An absent palette entry falls back to the empty rune's identifier text.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        .foreach: (i, k, v, p) =>
          val t = class_2960.method_12829(p)
          // unparsable identifiers are skipped
          Option(t).foreach: r =>
            contents(k) = registry.method_63535(r)
    case _ => ()

  end readData

  override def writeData(c: class_11372): Unit =
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Every key written in one pass shares index i, so block i's columns line up entry by entry.
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registry.method_10221(k)
      c.method_71469("765" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // Side tables are read in v's order, so column j matches the j-th h and d entries.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))

      i += 1

  final override given ComponentKey[Concrete] = RuneStorage765.key

end RuneStorage765

private[mica] object RuneStorage765:

  val shift: RuneShift.RuneShift = RuneShift(765)

  /**
   * The instance's given ComponentKey returns this same key.
   */
  final given key: ComponentKey[RuneStorage765] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes765"), classOf[RuneStorage765])

end RuneStorage765
