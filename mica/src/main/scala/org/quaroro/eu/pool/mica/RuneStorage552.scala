/*
 * Keeps a per-world component that maps packed long positions to runes, plus four long-to-int side
 * maps, and serializes them. readData can clear every map first, then restores runes only when the
 * stored "c" value equals the companion's shift of 552, looking each one up by its parsed
 * identifier. writeData groups positions by rune, skips EmptyRune, and writes each group's
 * identifier, unpacked coordinates and four heap columns under keys numbered by group. The
 * companion object supplies that shift and the component key.
 */
package org.quaroro.eu.pool.mica

import Rune.*
import RuneShift.RuneShift

import Duck.*

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World

import scala.jdk.CollectionConverters.*
import scala.language.implicitConversions

private[mica] case class RuneStorage552(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage552

  // Absent positions read as EmptyRune instead of null, which is also why writeData removes that
  // rune from its palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // When "m" is absent or true, all five maps start empty before loading; when it is false, the
    // loaded entries are added to the existing data.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    c.method_71425("c", -1L) match
      // Any other value, including the default of -1, loads nothing, so the maps stay as the clear
      // step left them.
      case RuneStorage552.shift =>
        (0L until RuneStorage552.shift).map: i =>
          val k = c.method_71425(s"k$i", 0L)
          val v = c.method_71424(s"v$i", 0)
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        .foreach: (i, k, v, p) =>
          val t = Identifier.method_12829(p)
          // An identifier that fails to parse comes back null, and that entry is skipped.
          Option(t).foreach: r =>
            contents.asScala.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    // Group index used in every key, so two runes write "5520", "p0", "h0" and so on, then "5521",
    // "p1" and so on.
    var i = 0
    for (rune, coords) <- palette do
      val ns = registryFor[Rune](byHavingRegistry).method_10221(rune)
      c.method_71469(s"552$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      val (h, l) = coords.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // missing heap entries come back as null and are stored as 0
      val (p1, p2) = coords.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    end for

  final override lazy given ComponentKey[Concrete] = RuneStorage552.key

private[mica] object RuneStorage552:
  val shift: RuneShift = 552

  /**
   * Because the given is lazy, the registry lookup for the "mica:runes552" key runs only on first
   * use.
   */
  final lazy given key: ComponentKey[RuneStorage552] = ComponentRegistry.getOrCreate[RuneStorage552](Identifier.method_60655("mica", "runes552"), classOf[RuneStorage552])
