/*
 * Keeps a world's runes keyed by long values, plus four long-to-int side tables, as a component
 * attached to the world. readData may clear all five maps, then loads entries only when the stored
 * "c" count matches shift. writeData groups keys by rune into a palette and writes each rune's
 * identifier, its split keys and its side-table values as arrays. The companion object supplies
 * the component key.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import Duck.*
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage168(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  import AbstractRuneStorage.*
  // Keys that are absent read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage168
  override def readData(c: class_11368): Unit =
    // Unless "m" is stored as false, all five maps are emptied first, so a load replaces the
    // state; with "m" false, loaded entries merge into what is already held.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Entries load only when "c" equals shift; a missing "c" yields -1 and falls to the no-op
    // case. Identifiers that fail to parse are skipped through Option.
    c.method_71425("c", -1L) match
      case RuneStorage168.shift =>
        (0L until RuneStorage168.shift)
          .map(i =>
            val k = c.method_71425(s"k$i", 0)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          )
          .foreach((_, k, v, p) =>
            val t = class_2960.method_12829(p)
            Option(t)
              .foreach: r =>
                contents.update(k, summon[class_2385[Rune]].method_63535(r))
          )
      case _ => ()
  override def writeData(c: class_11372): Unit =
    // Maps each rune to the keys holding it, with the EmptyRune group removed.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Palette index that every array for one rune uses as its suffix, e.g. the first rune writes
    // p0, h0, d0 and x00 to x03.
    var i = 0
    palette.foreach((k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"168$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing entries (null) are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    )
  /**
   * Supplies the companion's key as this storage's ComponentKey given.
   */
  override given ComponentKey[Concrete] = RuneStorage168.key
private[mica] object RuneStorage168:
  val shift: RuneShift = 168
  /**
   * Registered under mica:runes168 for this class.
   */
  given key: ComponentKey[RuneStorage168] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes168"), classOf[RuneStorage168])
