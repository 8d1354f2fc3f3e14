/*
 * Stores runes keyed by long values in a component, with four long-to-int side tables, registered
 * under the "mica"/"runes2" key. readData can first clear every map, then, only when the value
 * under "c" equals the companion's shift, reads indexed entries and resolves each string through
 * the Rune registry into contents. writeData groups contents into a per-rune palette and writes,
 * per palette index, the rune's id parts, the split keys and the four side-table values.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.*
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage2(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap(),
  heap1: it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap(),
  heap2: it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap(),
  heap3: it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Absent keys then read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage2
  override def readData(c: class_11368): Unit =
    // When "m" is false, loaded entries merge over existing ones instead of replacing them.
    if c.method_71433("m", true) then
      contents.clear()
      Seq(heap0, heap1, heap2, heap3).foreach(_.clear())
    c.method_71425("c", -1) match
      case RuneStorage2.shift =>
        (0L until RuneStorage2.shift).map: i =>
          val k = c.method_71425(s"k$i", 0L)
          val v = c.method_71424(s"v$i", 0)
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        .foreach: (i, k, v, p) =>
          val t: class_2960 = class_2960.method_12829(p)
          // Option drops a null parse result, so that entry is skipped.
          Option(t).foreach(r => contents.update(k, summon[class_2385[Rune]].method_63535(r)))
      case _ => ()
  override def writeData(c: class_11372): Unit =
    // Keys 5 and 9 both holding rune A give A -> [5, 9]; EmptyRune is removed so default entries
    // are never written.
    val palette = (contents.groupMap(_._2)(_._1) - EmptyRune)
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"2$i", ns.method_12836()) //namespace
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Side-table values follow v's order, keeping index j aligned with h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing entries come back as null and are written as 0
      c.method_71473(s"x$i" + 0, x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + 1, x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + 2, x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + 3, x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
  final override given ComponentKey[Concrete] = RuneStorage2.key
  
private[mica] object RuneStorage2:
  final given key: ComponentKey[RuneStorage2] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes2"), classOf[RuneStorage2])
  val shift: RuneShift.RuneShift = RuneShift(2)
