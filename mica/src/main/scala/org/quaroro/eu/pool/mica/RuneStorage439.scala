/*
 * Keeps a world's map from long keys to Rune values, plus four long-to-int side maps, and moves
 * them through read and write views. readData can clear every map, then fills contents only when
 * the stored count equals shift. Each entry's identifier is resolved through the Rune registry.
 * writeData groups keys by rune and writes, per rune index, the identifier parts, the split keys
 * and the side-map values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import scala.jdk.CollectionConverters.*

import net.minecraft.storage.*
import net.minecraft.class_2960
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import org.quaroro.eu.pool.mica.Duck.mkMap
import org.quaroro.eu.pool.mica.RuneShift.{*, given}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

private[mica] case class RuneStorage439(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage439

  final override given ComponentKey[Concrete] = RuneStorage439.key

  override def readData(c: ReadView): Unit =
    // When "m" is absent the default true applies, so loading replaces existing contents rather
    // than merging into them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    val count = c.method_71425("c", -1L)
    count match
      // Any other count, including the -1 default, loads nothing.
      case RuneStorage439.shift =>
        for {
          i <- 0L until RuneStorage439.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        } Option(class_2960.method_12829(p)).foreach:
          r =>
            contents.put(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Keys explicitly holding EmptyRune are dropped here, so they are never written.
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach:
      case (k, v) =>
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
        c.method_71469(s"439$i", ns.method_12836)
        c.method_71469(s"p$i", ns.method_12832)
        val (h, l) = v.map(x => unpackLong(x)).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)
        // Values are taken in v's order, so these arrays stay index-aligned with h and d.
        val (p1, p2) = v.map { x =>
          ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
        }.unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // missing heap entries are written as 0
        c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1

private[mica] object RuneStorage439:
  val shift: RuneShift = 439
  given key: ComponentKey[RuneStorage439] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes439"),
      classOf[RuneStorage439]
    )
