/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side maps, and saves and
 * loads them through a component key registered under "mica". readData can clear all five maps
 * first, then loads key-to-rune entries only when the stored tag equals the shift. writeData
 * groups keys by rune and writes, for each rune, its id, its keys and the four side-map values for
 * those keys.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960

import Duck.*
import Rune.given
import RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*
import scala.language.unsafeNulls

/** Rune storage for shift 420. */
private[mica] case class RuneStorage420(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage420

  final override given ComponentKey[Concrete] = RuneStorage420.key

  override def readData(c: class_11368): Unit =
    // A missing flag defaults to true, so a read replaces existing state unless the data says
    // false.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Data whose tag is absent (-1) or differs from 420 loads nothing.
    c.method_71425("c", -1) match
      case RuneStorage420.shift =>
        // read palette
        val entries = (0L until RuneStorage420.shift).map{i =>
          val k = c.method_71425(s"k$i", 0)
          val v = c.method_71424(s"v$i", 0)
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        }


        entries.foreach{case (i, k, v, p) =>
          val t = class_2960.method_12829(p)

          // Ids that fail to parse give null and are skipped.
          if t != null then
            contents(k) = byHavingRegistry[Rune].method_63535(t)}
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Inverts the map to rune -> keys, so EmptyRune slots are never written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    for ((k, v) <- palette) do
      val ns = registryFor[Rune].method_10221(k)

      c.method_71469(s"420$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      // Each key becomes a pair from unpackLong, stored as two parallel arrays.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Side-map values follow the same key order, so index j in every array describes one key.
      val (x, y) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip

      val (x0, x1) = x.unzip
      val (x2, x3) = y.unzip

      // null entries are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map[Int](x => if x eq null then 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map[Int](x => if x eq null then 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map[Int](x => if x eq null then 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map[Int](x => if x eq null then 0 else x))
      i += 1

private[mica] object RuneStorage420:
  val shift: RuneShift = RuneShift(420)

  given key: ComponentKey[RuneStorage420] = ComponentRegistry.getOrCreate[RuneStorage420](
    class_2960.method_60655("mica", "runes420"),
    classOf[RuneStorage420])
