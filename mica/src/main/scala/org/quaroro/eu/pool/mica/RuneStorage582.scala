/*
 * Holds a rune for each packed long position, plus four int maps keyed the same way, and saves and
 * loads them as a component. readData clears everything when flag "m" is set (default true), then
 * loads entries only when the stored "c" value equals shift. Each entry's id is resolved through
 * the rune registry. writeData groups positions by rune into a palette and writes per-slot arrays
 * whose indices line up.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2338
import net.minecraft.class_2385
import net.minecraft.class_2960

private[mica] case class RuneStorage582(
  world: class_1937, 
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage582
  // Lookups of absent positions return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  final override given ComponentKey[Concrete] = RuneStorage582.key

  override def readData(c: class_11368): Unit =
    if (c.method_71433("m", true)) 
      then { contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear() }
    // Any other value, including the -1 default when "c" is absent, skips loading.
    c.method_71425("c", -1L) match
      case RuneStorage582.shift => 
        (0L until RuneStorage582.shift)
          .map(i => {
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            // the palette entry is looked up by the stored index, not by i
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          })
          .foreach((i, k, v, p) => {
            val t = class_2960.method_12829(p)
            // Option wraps a possibly null identifier, so a null parse result adds no entry.
            Option(t).foreach(r => {
              contents(k) = summon[class_2385[Rune]].method_63535(r)
            })
          })
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // group positions by rune, leaving out empty cells
    var palette = contents.groupMap((i, j) => j)((i, j) => i) - EmptyRune
    var i = 0
    palette.foreach((k, v) => {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"${RuneStorage582.shift}$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // unpackLong splits each packed position into two ints, so element j of "h" and "d"
      // describes the same position.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Heap values are taken in v's order, so each x array lines up with h and d.
      val (p1, p2) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(i => i match
        case null => 0
        case _ => i
      ))
      c.method_71473(s"x${i}1", x1.toArray.map(i => i match
        case null => 0
        case _ => i
      ))
      c.method_71473(s"x${i}2", x2.toArray.map(i => i match
        case null => 0
        case _ => i
      ))
      c.method_71473(s"x${i}3", x3.toArray.map(i => i match
        case null => 0
        case _ => i
      ))
      // Slots are numbered in palette iteration order.
      i += 1
    })

  override def apply(pos: class_2338) = super.apply(pos)
  override def update(pos: class_2338, rune: Rune) = super.update(pos, rune)

private[mica] object RuneStorage582:
  val shift: RuneShift.RuneShift = 582
  /**
   * Shared component key, registered under "mica:runes582".
   */
  final given key: ComponentKey[RuneStorage582] = 
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes582"), 
      classOf[RuneStorage582])
