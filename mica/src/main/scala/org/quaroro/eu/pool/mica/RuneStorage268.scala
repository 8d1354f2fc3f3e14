/*
 * Keeps a per-world component that maps long keys to Rune values, alongside four long-to-int side
 * tables, registered under a fixed component key. readData can first clear all five maps. It then
 * loads only when the stored count equals shift, resolving each key's palette index to a registry
 * Rune through a stored identifier. writeData groups keys by rune, skipping EmptyRune. It writes
 * one numbered entry per rune, holding its identifier, its keys split in two and the four
 * side-table values for each key.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11372
import net.minecraft.class_2385
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import scala.jdk.javaapi.CollectionConverters.asScala

import Duck.mkMap

private[mica] case class RuneStorage268(world: net.minecraft.class_1937,
                                        val contents:
                                Long2ObjectMap[Rune] = mkMap[Rune](),
                                        val heap0: Long2IntMap =
                                        Long2IntOpenHashMap(),
                                        val heap1: Long2IntMap =
                                        Long2IntOpenHashMap(),
                                        val heap2: Long2IntMap =
                                        Long2IntOpenHashMap(),
                                        val heap3: Long2IntMap =
                                        Long2IntOpenHashMap(),
                                ) extends AbstractRuneStorage {
  override type Concrete = RuneStorage268

  // Lookups of absent keys then return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: net.minecraft.class_11368) = {
    if (c.method_71433("m", true)) { // clear
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }
    // A missing count reads as -1, and any value other than shift (268) leaves the maps as they
    // are after any clearing above.
    c.method_71425("c", -1L) match {
      case RuneStorage268.shift =>

        (0L until RuneStorage268.shift).map(i => {

          val k = c.method_71425(s"k$i", 0L)
          val v = c.method_71424(s"v$i", 0)

          // The identifier is fetched by the index v, not by i, so several keys can share one
          // palette entry; a missing entry falls back to emptyRuneKey's string.
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)

          (i, k, v, p)
        }).foreach { case (i, k, v, p) =>
          val t = class_2960.method_12829(p)
          // A null parse result is skipped, so that key keeps reading as EmptyRune.
          Option(t).foreach { r =>
            contents.put(k, summon[class_2385[Rune]].method_63535(r))
          }
        }
      case _ => ()
    }
  }

  override def writeData(c: class_11372) = {
    // Inverts contents into rune to keys, e.g. {1→A, 2→A, 3→EmptyRune} becomes {A → [1, 2]}.
    val palette = asScala(contents).groupMap(_._2)(_._1) - EmptyRune

    // Numbers the palette entries in iteration order, giving suffixes 0, 1, 2 and so on.
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"268$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // The four heap arrays stay index-aligned with h and d, so position j in every array
      // describes the same key.
      val (p1, p2) = v.map(k => (heap0(k), heap1(k)) -> (heap2(k), heap3(k))).unzip
      val ((x0, x1), (x2, x3)) = p1.unzip -> p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

      i = i + 1
    }
  }

  final override given ComponentKey[Concrete] = RuneStorage268.key
}
private[mica] object RuneStorage268 {
  val shift: RuneShift = 268
  
  given key: ComponentKey[RuneStorage268] = ComponentRegistry.
    getOrCreate(class_2960.method_60655("mica", "runes268"),
                classOf[RuneStorage268])
}
