/*
 * Keeps a per-world map from packed long positions to runes, plus four long-to-int side maps, and
 * saves and loads them as a component. readData can wipe all five maps, then restores entries only
 * when the stored count equals the companion's shift of 688, resolving each stored id through the
 * rune registry. writeData inverts the map into one palette entry per distinct non-empty rune. For
 * each entry it writes the rune's id halves, its positions split by unpackLong, and the four
 * side-map values for each position, all under one shared index suffix.
 */
package org.quaroro.eu.pool.mica

import scala.jdk.CollectionConverters.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import Duck.mkMap
import RuneShift.RuneShift

private[mica] case class RuneStorage688(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap())
  extends AbstractRuneStorage {
  // Lookups of absent positions yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage688

  final override given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage688.key

  override def readData(c: ReadView): Unit = {
    // DONT forget to delete old data!
    if (c `method_71433` ("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }
    // only data stored with this shift can be read; anything else is ignored
    (c `method_71425` ("c", -1)) match {
      // Any other count, including the -1 default when "c" is absent, skips loading entirely.
      case count if count == RuneStorage688.shift =>
        for {
          (_, k, v, p) <- (0L until RuneStorage688.shift).map {i =>
            val k = c `method_71425` (s"k$i", 0) // chunk, aka rune/brick position.
            val v = c `method_71424` (s"v$i", 0) // reference to palette
            val p = c `method_71428` (s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          }
          // A null parse result becomes None and that entry is skipped; the Int key k is widened
          // to the Long position.
          t <- Option(class_2960 method_12829 p)
        } contents.asScala `update` (k, byHavingRegistry(summon[HasRegistry[Rune]]) `method_63535` t)
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // invert this Map
    val palette: Map[Rune, Iterable[java.lang.Long]] =
      // Example: {5->A, 9->A, 7->B} becomes {A->[5,9], B->[7]}; entries holding EmptyRune get no
      // palette slot.
      contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    // i numbers the palette entries so that every key written for one rune shares the same suffix.
    var i = 0
    palette.foreach {t =>
      val (k, v) = t
      val ns = registryFor(byHavingRegistry(summon[HasRegistry[Rune]])).method_10221(k)
      c.method_71469(s"688$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map {j =>
        ((heap0(j), heap1(j)), (heap2(j), heap3(j)))
      }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Boxed nulls are written as 0, so each of the four arrays keeps one value per position, in
      // step with h and d.
      c.method_71473(s"x${i}0", x0.toArray.map {
        case null => 0; case notNull => notNull.intValue
      })
      c.method_71473(s"x${i}1", x1.toArray.map {
        case null => 0; case notNull => notNull.intValue
      })
      c.method_71473(s"x${i}2", x2.toArray.map {
        case null => 0; case notNull => notNull.intValue
      })
      c.method_71473(s"x${i}3", x3.toArray.map {
        case null => 0; case notNull => notNull.intValue
      })

      i += 1
    }
  }
}

private[mica] object RuneStorage688 {
  /**
   * 688 is both the count readData requires and the suffix in the component id.
   */
  val shift: RuneShift = 688

  final given key: ComponentKey[RuneStorage688] =
    ComponentRegistry `getOrCreate` (class_2960 `method_60655` ("mica", "runes688"), classOf[RuneStorage688])
}
