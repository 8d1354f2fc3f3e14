/*
 * Keeps one world's runes as a map from long positions to runes, plus four long-to-int side maps,
 * and saves and loads them through the component's read and write views. Writing groups positions
 * by rune into numbered palette entries, each holding the rune's id and per-position columns.
 * Reading clears every map unless flag "m" is false, then fills runes from indexed keys only when
 * count "c" equals 272.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions._

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage272(world: class_1937,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap,
                                        heap1: Long2IntMap = new Long2IntOpenHashMap,
                                        heap2: Long2IntMap = new Long2IntOpenHashMap,
                                        heap3: Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage {

  import Defs._
  import RuneShift._

  // Looking up an absent position returns EmptyRune instead of null, and writeData drops the
  // EmptyRune group.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage272

  override given ComponentKey[Concrete] = RuneStorage272.key

  override def readData(c: class_11368): Unit = {
    // Flag "m" defaults to true, so data without it replaces all state; false keeps existing
    // entries and overwrites only the positions it reads.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    val n = c.method_71425("c", -1)

    // Only a count of 272 has its own case; any other count, including the -1 fallback, reads
    // nothing.
    n match {
      case RuneStorage272.shift =>
        (for {
          i <- 0L until RuneStorage272.shift
          // Each of the 272 slots reads an int position k and an index v; the rune id is read from
          // "p" plus v, falling back to the empty rune's id.
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString())
        }
        yield (i, k, v, p)) foreach {
          case (_, k, _, p) => {
            val t = class_2960.method_12829(p)
            // A null parse result is skipped by Option, leaving that position unchanged.
            Option(t).foreach(r => contents((k)) = byHavingRegistry[Rune].method_63535(r))
          }
        }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // Inverts contents into rune to positions, e.g. {1->A, 5->A, 9->B} becomes {A->[1,5], B->[9]};
    // i numbers these groups in iteration order.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach {
      case (k, v) => {
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
        c.method_71469(s"272$i", ns.method_12836())
        c.method_71469(s"p$i", ns.method_12832())
        // Each position is split by unpackLong into two parts, stored as parallel arrays aligned
        // index for index with the x columns below.
        val (h, l) = v.map(unpackLong(_)).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)
        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // missing (null) entries are written as 0
        c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
        i = i + 1
      }
    }
  }
}

private[mica] object RuneStorage272 {
  given key: ComponentKey[RuneStorage272] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes272"), classOf[RuneStorage272])

  val shift: RuneShift.RuneShift = 272
}
