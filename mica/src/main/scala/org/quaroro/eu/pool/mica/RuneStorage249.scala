/*
 * Stores runes by long key, together with four long-to-int side tables, and moves them to and from
 * a keyed data view. readData may first clear all five maps, then loads entries only when the
 * stored count matches shift. writeData groups keys by rune and writes each rune's identifier, its
 * keys split by unpackLong, and the matching side-table values. The companion registers the
 * component under a fixed identifier.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import net.minecraft.class_11372
import net.minecraft.class_11368
import net.minecraft.class_1937
import net.minecraft.class_2960

import RuneShift.RuneShift

private[mica] case class RuneStorage249(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage249

  // Absent keys read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  
  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so input without an "m" entry also clears every map.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    c.method_71425("c", -1) match
      // Loading happens only when "c" equals 249; any other value, including the default -1, loads
      // nothing.
      case RuneStorage249.shift =>
        (for {
          i <- 0L until RuneStorage249.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        } yield (i, k, v, p))
        .foreach { case (_, k, _, p) =>
          val t = class_2960.method_12829(p)
          // Unparseable identifiers give null and are skipped.
          if t ne null then contents.update(k, byHavingRegistry[Rune].method_63535(t))
        }
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Inverts contents into rune-to-keys groups without EmptyRune, e.g. keys 1 and 5 holding rune
    // A give A -> [1, 5].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    for (((k, v), i) <- palette.zipWithIndex) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"249$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Values come from the same key sequence as the h and d arrays, so index j in every array
      // refers to one key.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // missing entries unbox to 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
    }

    
  final override given ComponentKey[Concrete] = RuneStorage249.key
  
  
private[mica] object RuneStorage249:
  val shift: RuneShift = 249

  given key: ComponentKey[RuneStorage249] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes249"), classOf[RuneStorage249])
