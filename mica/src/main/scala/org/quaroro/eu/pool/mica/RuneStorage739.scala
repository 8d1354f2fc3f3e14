/*
 * Keeps a per-world map from long keys to runes, plus four parallel long-to-int maps holding extra
 * integers per key, and stores them through read and write views. Reading can first clear all five
 * maps, then loads entries only when the stored count equals the companion's shift value. Writing
 * groups keys by rune, drops the empty rune, and writes arrays of split keys and heap values for
 * each group. The companion registers the component key that the class exposes as a given.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.class_2960 as Identifier

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.{
  Long2IntMap,
  Long2IntOpenHashMap,
  Long2ObjectMap,
}

import RuneShift.RuneShift

private[mica] case class RuneStorage739(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage739

  // Makes contents answer EmptyRune, not null, for keys it lacks.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    val count = c.method_71425("c", -1L)

    count match
      // Entries load only when the stored count equals shift (739); any other count, including the
      // -1 default, loads nothing.
      case RuneStorage739.shift =>
        (0L until RuneStorage739.shift)
        .map: i =>
          val k = c.method_71425("k"+i, 0L)
          val v = c.method_71424("v"+i, 0)
          val p = c.method_71428("p"+v, emptyRuneKey.toString)
          (i, k, v, p)
        .foreach: (i, k, v, p) =>
          val t = Identifier.method_12829(p)

          // If parsing yields null, Option skips the entry instead of storing it.
          Option(t)
          .foreach: r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()
  end readData

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to keys, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}, then
    // drops the EmptyRune group.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // Gives each rune group a number, so all of that group's fields share one suffix.
    var i = 0
    palette
    .foreach: (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("739"+i, ns.method_12836())
      c.method_71469("p"+i, ns.method_12832())

      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h"+i, h.toArray)
      c.method_71473("d"+i, l.toArray)

      // Heap values are read in the same key order, so the four x arrays line up index for index
      // with the h and d arrays.
      val (p1, p2) = v.map(x => (
        (heap0(x), heap1(x)),
        (heap2(x), heap3(x)),
      )).unzip

      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // Missing heap entries are written as 0
      c.method_71473("x"+i+0, x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+1, x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+2, x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+3, x3.toArray.map(_.asInstanceOf[Int]))

      i += 1
  end writeData

  final override given ComponentKey[Concrete] = RuneStorage739.key
end RuneStorage739

private[mica] object RuneStorage739:
  val shift: RuneShift = 739

  // Registered on first use.
  final given key: ComponentKey[RuneStorage739] =
    ComponentRegistry.getOrCreate(
      Identifier.method_60655("mica", "runes739"),
      classOf[RuneStorage739],
    )
end RuneStorage739
