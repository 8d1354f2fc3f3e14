/*
 * Keeps a per-world map from long positions to runes, plus four long-to-int side maps, and moves
 * them to and from a save view. Reading is keyed by the marker value read under "c", which must
 * equal the companion's shift. Writing instead groups positions by rune and stores per-rune
 * arrays.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.storage.{ReadView, WriteView}

import org.ladysnake.cca.api.v3.component.ComponentKey

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2960
import net.minecraft.world.World
import scala.collection.convert.ImplicitConversions.*

import RuneShift.RuneShift

private[mica] case class RuneStorage214(
  world: World,
  override val contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage214

  override def readData(c: ReadView): Unit =
    // The maps are emptied only when the flag read under "m" (default true) holds.
    if c.method_71433("m", true) then
      contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    (c.method_71425("c", -1L): @unchecked) match
      // Any other "c" value, including the -1 default, loads nothing.
      case RuneStorage214.shift =>
        (0L until RuneStorage214.shift)
          .map: i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            // The id string is looked up by the value v, not by the index i.
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          .foreach: (i, k, v, p) =>
            val t = class_2960.method_12829(p)
            // A null parse result is skipped, so that position keeps its current rune.
            Option(t).foreach: r =>
              contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by the rune stored there
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach: (k, v) =>
      {
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469("214" + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())

        // Each position is split by unpackLong into a pair, stored as two parallel arrays.
        val (h, l) = v.map(x => unpackLong(x)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)

        // The four heap values per position form four arrays in the same order as the positions.
        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473("x" + i + 0, x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + 1, x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + 2, x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + 3, x3.toArray.map(_.asInstanceOf[Int]))

        i += 1
      }

  final override given ComponentKey[Concrete] = RuneStorage214.key
private[mica] object RuneStorage214:
  /**
   * readData compares this against the value read under "c".
   */
  val shift: RuneShift = 214
  given key: ComponentKey[RuneStorage214] = ComponentRegistry
      .getOrCreate(
        class_2960.method_60655("mica", "runes214"),
        classOf[RuneStorage214]
      )
