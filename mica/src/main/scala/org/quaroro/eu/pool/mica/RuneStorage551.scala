/*
 * Keeps a map from packed long positions to runes, which defaults to EmptyRune, plus four
 * long-to-int side tables, and moves them to and from a component's read and write views.
 * writeData groups positions by rune, leaves out EmptyRune, and writes each group under its own
 * index. readData may clear all five maps first. It then reloads entries only when the stored "c"
 * value matches shift.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage551(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage551
  // Absent positions read as EmptyRune, not null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so a view without "m" replaces all state instead of merging into
    // it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    (c.method_71425("c", -1L): @annotation.switch) match
      case RuneStorage551.shift =>
        (0L until RuneStorage551.shift)
          .map { (i: Long) =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            // the palette entry is looked up by the stored value, not by the index
            (i, k, v, c.method_71428("p" + v, emptyRuneKey.toString))
          }
          .foreach { case (_, k, _, p) =>
            val t: class_2960 = class_2960.method_12829(p)
            // A null parse result is dropped, so contents keeps its earlier value for k.
            Option(t).foreach { r =>
              contents(k) = byHavingRegistry(summon[HasRegistry[Rune]]).method_63535(r)
            }
          }
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // groupMap inverts contents into rune to positions.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry(summon[HasRegistry[Rune]])).method_10221(k)
      c.method_71469("551" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // unpackLong splits each position into two ints, stored as parallel arrays.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // The side tables are read in the same position order, so index j of every array describes
      // one position.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }

  final override given ComponentKey[Concrete] = RuneStorage551.key

private[mica] object RuneStorage551:
  /**
   * Matched against the stored "c" value in readData.
   */
  val shift: RuneShift.RuneShift = RuneShift(0x227)
  given key: ComponentKey[RuneStorage551] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes551"),
    classOf[RuneStorage551])
