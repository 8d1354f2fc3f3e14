/*
 * Keeps a world's runes by packed long position, alongside four int tables keyed by the same
 * positions, and moves them through the class_11368 reader and the class_11372 writer.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{ Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap }

import net.minecraft.{ class_1937, class_11368, class_11372 }
import net.minecraft.class_2385
import net.minecraft.class_2960

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions._

import Duck.mkMap

private[mica] case class RuneStorage584(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0:    Long2IntMap = new Long2IntOpenHashMap(),
  heap1:    Long2IntMap = new Long2IntOpenHashMap(),
  heap2:    Long2IntMap = new Long2IntOpenHashMap(),
  heap3:    Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage584

  // Positions with no entry read as EmptyRune rather than null, and writeData drops that group
  // from its palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // The "m" flag counts as true when missing, so by default a read replaces existing state
    // instead of merging into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Entries are read only when "c" equals shift; any other value, including the -1 default,
    // reads no runes.
    c.method_71425("c", -1) match
      case RuneStorage584.shift =>
        for
          i <- 0L until RuneStorage584.shift
          k  = c.method_71425("k" + i, 0L)
          v  = c.method_71424("v" + i, 0)
          // When method_12829 returns null for a name, the Option skips that entry.
          p  = c.method_71428("p" + v, emptyRuneKey.toString)
        do Option(class_2960.method_12829(p)).foreach(r => contents(k) = summon[class_2385[Rune]].method_63535(r))
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // positions grouped by rune, without empty runes
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // i numbers each rune group, so every key written in one pass shares its suffix.
    var i       = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("584" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Arrays stay aligned with v, so heap values 1, 2, 3, 4 at one position go to x{i}0 through
      // x{i}3 in that order.
      val (p1, p2)   = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1)   = p1.unzip
      val (x2, x3)   = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(x => x: Int))
      c.method_71473("x" + i + "1", x1.toArray.map(x => x: Int))
      c.method_71473("x" + i + "2", x2.toArray.map(x => x: Int))
      c.method_71473("x" + i + "3", x3.toArray.map(x => x: Int))
      i += 1

  override given ComponentKey[Concrete] = RuneStorage584.key
  
private[mica] object RuneStorage584:
  val shift: RuneShift.RuneShift = RuneShift(584)
  /**
   * Registered under the id mica:runes584.
   */
  given key: ComponentKey[RuneStorage584] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes584"), classOf[RuneStorage584])
