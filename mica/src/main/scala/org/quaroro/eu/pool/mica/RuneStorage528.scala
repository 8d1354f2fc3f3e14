/*
 * Keeps a per-world map from packed long positions to Rune values, plus four int maps keyed by the
 * same positions, and moves them through the component's data read and write calls. Reading can
 * first clear all five maps, then loads exactly 528 indexed entries when the stored count equals
 * the shift constant. Writing groups positions by rune and emits each group's identifier, the
 * split position halves and the four int values under index-suffixed keys.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import RuneShift.RuneShift

private[mica] case class RuneStorage528(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Absent positions read as EmptyRune rather than null; writeData leaves out any position mapped
  // to it.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage528

  override def readData(c: class_11368) =
    // "m" asks for the stored state to be replaced rather than merged
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    val count = c.method_71425("c", -1)
    // Any count other than 528, including the -1 default when "c" is absent, loads nothing.
    count match
      case RuneStorage528.shift =>
        for
          i <- 0L until RuneStorage528.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          // A missing "p" entry falls back to the empty rune's identifier; an unparsable one
          // yields null, and the Option skips that entry.
          p = c.method_71428("p" + v, emptyRuneKey.toString())
          r <- Option(class_2960.method_12829(p))
        do contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()
    end match

  override def writeData(c: class_11372) =
    // rune -> packed positions that hold it
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Groups are numbered in the palette's iteration order, so all keys for one group share one
    // suffix.
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("528" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // A position missing from a heap reads as that map's default return value, 0 unless changed.
      val (p1, p2) = v.map{x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  override final given ComponentKey[Concrete] = RuneStorage528.key

private[mica] object RuneStorage528:
  val shift: RuneShift = 528

  /**
   * Registers the component under the identifier mica:runes528.
   */
  final given key: ComponentKey[RuneStorage528] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes528"), classOf[RuneStorage528])
