/*
 * Stores a per-world map from long keys to runes, plus four long-to-int tables that share those
 * keys, as a registered component. Reading clears all five maps unless flag "m" is false. It
 * reloads runes only when the stored count equals shift. Writing groups keys by rune and stores
 * each rune's id, its split keys and their four table values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs
import longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}

import net.minecraft
import minecraft.class_2960 as Identifier

import minecraft.world.World
import minecraft.storage.{ReadView, WriteView}

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

import RuneShift.RuneShift

private[mica] case class RuneStorage436(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  import language.unsafeNulls
  // Keys that are absent read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage436

  final override given ComponentKey[Concrete] = RuneStorage436.key

  override def readData(c: ReadView) =
    if c.method_71433("m", true)
    then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Entries load only when the stored count matches shift. Any other value, including the
    // default -1, leaves the maps as they were after the optional clear.
    c.method_71425("c", -1) match
    case RuneStorage436.shift =>
      for
        i <- 0L until RuneStorage436.shift
        k =  c.method_71425("k" + i, 0)
        v =  c.method_71424("v" + i, 0)
        p =  c.method_71428("p" + v, emptyRuneKey.toString())
      do Option(Identifier.method_12829(p))
        .foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
    case _ => ()

  override def writeData(c: WriteView) =
    val palette =
      // Groups keys by rune, so {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}. The EmptyRune group is
      // dropped, so empty slots are never written.
      contents
      .groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"436$i", ns.method_12836())
      c.method_71469(s"p$i",      ns.method_12832())
      val (h,  l)  = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h .toArray)
      c.method_71473(s"d$i", l .toArray)
      // Reads the four tables in the same key order as h and d, so index j lines up across all six
      // arrays.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // boxed values unbox to 0 when null
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

private[mica] object RuneStorage436:
  import language.unsafeNulls
  val shift: RuneShift = 436
  /**
   * The component id has namespace mica and the path "runes" followed by shift.
   */
  final given key: ComponentKey[RuneStorage436] = ComponentRegistry.getOrCreate(
    Identifier.method_60655("mica", "runes" + shift.toString), classOf[RuneStorage436])
