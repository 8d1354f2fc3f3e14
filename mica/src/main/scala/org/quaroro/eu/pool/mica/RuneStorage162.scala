/*
 * Keeps a per-world map from packed long positions to runes, plus four parallel int maps, and
 * saves or loads them as a component under the key in the companion object. readData may clear all
 * five maps, then fills contents only when the stored count equals shift; writeData writes one
 * numbered set of entries per rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage162(val world: class_1937,
                                         val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        val heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap3: Long2IntMap = new Long2IntOpenHashMap())
    extends AbstractRuneStorage:
  import RuneStorage162.given
  // Absent positions read back as EmptyRune, not null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage162
  override given ComponentKey[Concrete] = key

  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so data without it replaces the current state instead of merging
    // into it.
    if c.method_71433("m", true) then {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Entries are read only when the count equals shift (162); any other value, including the -1
    // default for a missing field, loads nothing.
    c.method_71425("c", -1) match
      case RuneStorage162.shift =>
        for
          i <- 0L until RuneStorage162.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
          // Ids that fail to parse give an empty Option and are skipped.
          r <- Option(class_2960.method_12829(p))
        do {
          contents(k) = byHavingRegistry[Rune].method_63535(r)
        }
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"162$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // unpackLong splits each position into two parts, saved as parallel arrays h and d in the
      // same order as v.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null heap values are saved as 0, so each x array stays as long as h.
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue()))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue()))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue()))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue()))
      i += 1
    }

private[mica] object RuneStorage162:
  val shift: RuneShift = 162
  given key: ComponentKey[RuneStorage162] =
    // The given key in the class resolves to this component id, mica:runes162.
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes162"), classOf[RuneStorage162])
