/*
 * Keeps a per-world map from long keys to Rune values, plus four long-to-int maps, and serialises
 * them for the component registered under RuneStorage279.key. readData can first clear every map.
 * Only when the stored "c" count equals shift does it read that many key and palette-index pairs,
 * resolving each palette id through the Rune registry. writeData groups keys by rune, leaves out
 * EmptyRune, and writes each rune's id, split keys and four heap columns under index-numbered
 * entries. Reading fills only contents; the heap maps are only written.
 */
package org.quaroro.eu.pool
package mica

import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import scala.collection.convert.ImplicitConversions.*
import RuneShift.RuneShift

private[mica] case class RuneStorage279(val world: class_1937,
                                        val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        val heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage {
  // Missing keys read as EmptyRune, which writeData then leaves out of the palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage279

  override lazy given ComponentKey[Concrete] = RuneStorage279.key

  override def readData(c: class_11368): Unit = {
    // When the flag is absent it defaults to true, so all five maps are cleared before loading.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // Any count other than shift, including the -1 default, loads nothing.
    c.method_71425("c", -1) match {
        case RuneStorage279.shift =>
          (0L until RuneStorage279.shift).map { i =>
                         val k = c.method_71425(s"k${i}", 0L)
                         // v picks the palette entry p{v}; if that entry is missing, the empty
                         // rune key is used instead.
                         val v = c.method_71424(s"v${i}", 0)
                         (i, k, v, c.method_71428(s"p${v}", emptyRuneKey.toString()))
                       }
                       .foreach { (i, k, v, p) =>
                         // An id that fails to parse comes back null here, which the Option below
                         // turns into a skip.
                         val r = class_2960.method_12829(p)

                         // ids that fail to parse are skipped
                         Option(r).foreach { r =>
                           contents(k) = summon[class_2385[Rune]].method_63535(r)
                         }
                       }
        case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // For example, contents {1->A, 2->A, 3->B} gives {A->[1,2], B->[3]}, so two palette indices, 0
    // and 1, are written in the map's iteration order.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0

    palette.foreach { (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"279${i}", ns.method_12836())
      c.method_71469(s"p${i}", ns.method_12832())

      // unpackLong splits each key into two halves, stored as the parallel arrays h{i} and d{i}.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)

      // Heap values are taken per key in the same order as the key arrays, so every column stays
      // aligned with h{i} and d{i}.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // Null entries are written as 0.
      c.method_71473(s"x${i}0", x0.toArray.map(v => if (v != null) v.intValue else 0))
      c.method_71473(s"x${i}1", x1.toArray.map(v => if (v != null) v.intValue else 0))
      c.method_71473(s"x${i}2", x2.toArray.map(v => if (v != null) v.intValue else 0))
      c.method_71473(s"x${i}3", x3.toArray.map(v => if (v != null) v.intValue else 0))

      i += 1
    }
  }
}

private[mica] object RuneStorage279 {
  /**
   * Sets both the number of entries readData expects and the suffix of the component id.
   */
  val shift: RuneShift = 279

  lazy given key: ComponentKey[RuneStorage279] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes279"), classOf[RuneStorage279])
}
