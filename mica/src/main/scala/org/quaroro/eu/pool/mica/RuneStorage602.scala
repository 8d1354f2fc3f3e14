/*
 * Keeps a world's runes keyed by long, plus four int maps on the same keys, as a component under a
 * "mica" identifier. readData may clear all five maps, then loads only when the stored format
 * field equals 602; writeData groups keys by rune and writes indexed arrays per rune.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.quaroro.eu.pool.mica.Duck.mkMap
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage602:
  val shift: RuneShift = 602
  given key: ComponentKey[RuneStorage602] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes602"), classOf[RuneStorage602])

private[mica] case class RuneStorage602(world: class_1937, contents: Long2ObjectMap[Rune] = mkMap(), heap0: Long2IntMap = Long2IntOpenHashMap(), heap1: Long2IntMap = Long2IntOpenHashMap(), heap2: Long2IntMap = Long2IntOpenHashMap(), heap3: Long2IntMap = Long2IntOpenHashMap()) extends AbstractRuneStorage:
  // Absent keys read as EmptyRune, which writeData drops from the palette.
  contents.defaultReturnValue(EmptyRune)

  final override given ComponentKey[Concrete] = RuneStorage602.key

  override type Concrete = RuneStorage602

  override def readData(c: class_11368): Unit = {
    // The flag defaults to true, so data lacking it still resets all five maps.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // only format version 602 is understood; anything else is ignored
    (c.method_71425("c", -1L): @unchecked) match
      // Reads 602 indexed entries; an identifier that fails to parse skips that key.
      case RuneStorage602.shift => for i <- 0L until RuneStorage602.shift do
        val k = c.method_71425(s"k$i", 0L)
        val v = c.method_71424(s"v$i", 0)
        val p = c.method_71428(s"p$v", emptyRuneKey.toString)
        Option(class_2960.method_12829(p)).foreach {  p =>
          contents(k) = byHavingRegistry[Rune].method_63535(p)
        }
      case _ => ()
  }

  override def writeData(c: class_11372): Unit = {
    // positions grouped by rune, empty runes left out
    val palette: Map[Rune, scala.collection.mutable.Iterable[java.lang.Long]] = contents.groupMap(_._2)(_._1) - EmptyRune
    // Index i suffixes every array of one rune, e.g. the first rune gets p0, h0, d0 and x00 to
    // x03.
    for ((k, v), i) <- palette.zipWithIndex do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"602$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      // unpackLong splits each key into two ints, stored as parallel h and d arrays.
      val (h, l) = v.map[(Int, Int)](unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Heap values follow the same key order, so index j of each array refers to one key.
      val (p1, p2) = v.map(k => (
        (heap0(k), heap1(k)),
        (heap2(k), heap3(k)),
      )).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries come back as null and are written as 0
      c.method_71473(s"x$i" + 0, x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + 1, x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + 2, x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + 3, x3.toArray.map(_.asInstanceOf[Int]))
  }
