/*
 * Holds a world reference, a map from long positions to runes, and four long-to-int side tables.
 * readData may clear all of them, then reads entries only when the stored count "c" equals 627.
 * writeData groups positions by rune and writes each rune's identifier, its positions and their
 * side-table values.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*
import Duck.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import net.minecraft.class_11368
import net.minecraft.class_11372

private[mica] case class RuneStorage627(val world: class_1937, val contents: Long2ObjectMap[Rune] = mkMap[Rune](),
                                        val heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage {
  override type Concrete = RuneStorage627

  // Lookups of absent positions then return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit = {
    // Flag "m" defaults to true, so input lacking it replaces all existing state rather than
    // merging into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    val count = c.method_71425("c", -1)

    // Any other count, including the -1 default when "c" is absent, reads nothing.
    count match {
      case RuneStorage627.shift =>
        (0L until RuneStorage627.shift)
          .map: i =>
            val k = c.method_71425(s"k${i}", 0)
            val v = c.method_71424(s"v${i}", 0)
            val p = c.method_71428(s"p${v}", emptyRuneKey.toString())
            (i, k, v, p)
          .foreach: (i, k, v, p) =>
            val t = class_2960.method_12829(p)

            // Identifiers that fail to parse come back null and are skipped, leaving that position
            // as it was.
            Option(t).foreach: r =>
              contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // Inverts the map to rune -> positions, then drops positions stored with EmptyRune so they are
    // never written.
    val palette = contents.groupMap(x => x._2)(x => x._1) - EmptyRune

    var i = 0

    palette.foreach: (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)

      c.method_71469(s"627${i}", ns.method_12836())
      c.method_71469(s"p${i}", ns.method_12832())

      // Index j in "h", "d" and each "x" array refers to the same position, so the arrays must
      // stay in this one order.
      val (h, l) = v.map(unpackLong).unzip

      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)

      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // missing heap entries unbox to 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

      i = i + 1
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage627.key
}

private[mica] object RuneStorage627 {
  val shift: RuneShift = 627
  final given key: ComponentKey[RuneStorage627] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes627"), classOf[RuneStorage627])
}
