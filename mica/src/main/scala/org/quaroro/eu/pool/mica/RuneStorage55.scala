/*
 * Holds runes for a world keyed by packed block positions, alongside four integer maps keyed by
 * the same positions, and moves them to and from saved data. Reading may clear every map, then
 * loads up to 55 position/rune entries only when the stored layout marker matches the companion's
 * shift. Writing groups positions by rune, drops EmptyRune, and stores each group's identifier
 * parts, unpacked positions and heap values in matching order.
 */
package org.quaroro.eu.pool.mica

import net.minecraft
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import minecraft.class_1937
import minecraft.class_2960
import minecraft.class_11368
import minecraft.class_11372

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

private[mica] case class RuneStorage55(
  world:                   class_1937,

  /** map each block to its runes */
  contents:                Long2ObjectMap[Rune] = Duck.mkMap(),

  heap0:                   Long2IntMap = Long2IntOpenHashMap(),

  heap1:                   Long2IntMap = Long2IntOpenHashMap(),

  heap2:                   Long2IntMap = Long2IntOpenHashMap(),

  heap3:                   Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Absent positions read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage55
  final override lazy given ComponentKey[Concrete] = RuneStorage55.key

  override def readData    (c: class_11368): Unit =
    // The "m" flag defaults to true, so data lacking it replaces current contents instead of
    // merging into them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // only the 55-slot layout is accepted
    c.method_71425("c", -1L) match
      // A missing "c" reads as -1 and, like any other mismatch, skips loading and leaves existing
      // entries as they are.
      case RuneStorage55.shift =>
        (for
          i <- 0L until RuneStorage55.shift
          k  = c.method_71425("k" + i, 0L)
          v  = c.method_71424("v" + i, 0)
          p  = c.method_71428("p" + v, emptyRuneKey.toString)
        yield (i, k, v, p))
        .foreach: (i, k, v, p) =>
          val t = class_2960.method_12829(p)
          // An unparsable identifier yields null, which Option turns into a skipped entry.
          Option(t)
            .foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData   (c: class_11372): Unit =
    // group the packed positions by the rune stored at them
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // One suffix per rune group, so each group's keys stay distinct.
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("55" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(_.unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // Heap values keep the order of v, so index j in every array describes the same position.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
private[mica] object RuneStorage55:
  val shift: RuneShift.RuneShift = 55
  final lazy given key: ComponentKey[RuneStorage55] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes55"), classOf[RuneStorage55])
