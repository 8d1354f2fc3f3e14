/*
 * Keeps a map from packed long positions to runes, plus four long-to-int side tables, and moves
 * them through read and write views. Writing groups positions by rune and stores each rune's id
 * and its positions' data as parallel arrays under one palette index. Reading clears all maps
 * unless flag "m" is false, then loads runes only when the stored "c" equals the shift.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.class_1937 as World
import net.minecraft.class_2960 as Id
import net.minecraft.class_11372 as WriteView
import net.minecraft.class_11368 as ReadView

import RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private[mica] case class RuneStorage266
(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Missing positions read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage266

  override def readData(c: ReadView) =
    if c.method_71433("m", true) then
      contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    // The -1 default makes a view without "c" load nothing.
    c.method_71425("c", -1L) match
      case RuneStorage266.shift =>
        for
          i <- 0L until RuneStorage266.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do
          // A null parse result skips the entry instead of storing a rune.
          Option(Id.method_12829(p)).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView) =
    // every rune except the empty one, with the packed positions it occupies
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Palette index, advancing once per distinct rune in palette iteration order.
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      // TODO just assign negative palleteIds?
      c.method_71469(s"266$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      // Each packed position becomes one element of "h" and one of "d", so both arrays match the
      // position list's length and order.
      val (h, d) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", d.toArray)

      // Positions absent from a table give the map's default value.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1

  final override lazy given ComponentKey[Concrete] = RuneStorage266.key
end RuneStorage266
private[mica] object RuneStorage266:
  val shift: RuneShift = 266
  /**
   * The component is looked up or registered under the id mica:runes266.
   */
  given key: ComponentKey[RuneStorage266] = ComponentRegistry.getOrCreate(Id.method_60655("mica","runes266"), classOf[RuneStorage266])
