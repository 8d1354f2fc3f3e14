/*
 * Keeps a map from long keys to runes, plus four maps from long keys to ints, and saves or loads
 * them as component data tied to a World. Reading takes a flat list of entries and loads only when
 * the stored count is 120. Writing groups keys by rune into a numbered palette with parallel
 * arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import net.minecraft.class_2960 as Identifier

import RuneShift.RuneShift

private[mica] case class RuneStorage120(
  override val world: World,
  override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  override val heap0: Long2IntMap = new Long2IntOpenHashMap,
  override val heap1: Long2IntMap = new Long2IntOpenHashMap,
  override val heap2: Long2IntMap = new Long2IntOpenHashMap,
  override val heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage120
  override final given ComponentKey[Concrete] = RuneStorage120.key

  // Absent keys read back as EmptyRune rather than null, and writeData leaves EmptyRune out of its
  // palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so data without it replaces all five maps instead of merging into
    // them.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear

    val count = c.method_71425("c", -1L)

    count match
      // Entries load only when the stored count equals 120; a missing count reads as -1, so
      // nothing loads.
      case RuneStorage120.shift =>
        (0L until RuneStorage120.shift)
          .map: i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            // The name is looked up by the entry's value, not its index: entry i with v = 5 reads
            // p5.
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          .foreach:
            case (i, k, v, p) =>
              val t = Identifier.method_12829(p)
              // A string that doesn't parse leaves that key unset.
              if t != null then
                contents.update(k,
                  summon[HasRegistry[Rune]].method_63535(t))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to keys, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}.
    val palette = contents
      .groupMap({ case (k, v) => v })({ case (k, v) => k })
      .-(EmptyRune)
    var i = 0
    palette.foreach: (k, v) =>
      val ns = summon[HasRegistry[Rune]].method_10221(k)
      c.method_71469(("120" + i), ns.method_12836)
      c.method_71469(("p" + i), ns.method_12832)
      // Each key is split into two parts, stored as parallel arrays in the same order as the
      // rune's key list.
      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473(("h" + i), h.toArray)
      c.method_71473(("d" + i), l.toArray)
      // The four heap arrays use that same key order, so position j in every array describes the
      // same key.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473(("x" + i + "0"), x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(("x" + i + "1"), x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(("x" + i + "2"), x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(("x" + i + "3"), x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1

private[mica] object RuneStorage120:
  import RuneShift.given
  val shift: RuneShift = 120

  given key: ComponentKey[RuneStorage120] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes120"), classOf[RuneStorage120])
