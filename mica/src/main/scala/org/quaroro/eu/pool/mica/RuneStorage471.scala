/*
 * Keeps a per-world map from long keys to runes, plus four parallel long-to-int maps, and saves
 * and loads them as a component. writeData groups keys by rune into numbered palette entries and
 * writes each rune's identifier, the split halves of its keys and their four heap values. readData
 * rebuilds the rune map from numbered entries, but only when the stored "c" value equals the shift
 * constant.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage471(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage {
  // Lookups of absent keys return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage471
  final override given ComponentKey[Concrete] = RuneStorage471.key
  override def readData(c: class_11368) = {
    // When the Boolean read under "m" (default true) holds, all five maps are emptied first, so
    // loaded entries replace the current ones instead of merging with them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    (c.method_71425("c", -1)) match {
      // Only data whose "c" entry equals shift (471) is loaded; any other value, including the -1
      // default, leaves the maps unchanged.
      case RuneStorage471.shift =>
        (0l until RuneStorage471.shift)
          .map { i =>
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString())
            (i, k, v, p)
          }
          .foreach { (_, k, v, p) =>
            val t: class_2960 = class_2960 method_12829 (p)
            // Option skips identifiers that parse to null, so those entries are not added.
            Option(t)
              .foreach(r =>
                contents update (k, summon[class_2385[Rune]] method_63535 (r))
              )
          }
      case _ => ()
    }
  }

  override def writeData(c: class_11372) = {
    // Inverts contents into rune-to-keys lists without EmptyRune, e.g. {1→A, 2→A, 3→B} gives
    // A→[1,2] and B→[3].
    val palette = (contents.groupMap (_._2) (_._1)) - EmptyRune
    var i: Int = 0
    palette foreach { (k, v) =>
      val ns = registryFor[Rune] method_10221 (k)
      c.method_71469("471" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = (v map (unpackLong(_))).unzip
      c method_71473 ("h" + i, h.toArray)
      c method_71473 ("d" + i, l.toArray)
      val (p1, p2) =
        (v map (k => ((heap0(k), heap1(k)), (heap2(k), heap3(k))))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c method_71473 ("x" + i + "0", x0.toArray map (_.asInstanceOf[Int]))
      c method_71473 ("x" + i + "1", x1.toArray map (_.asInstanceOf[Int]))
      c method_71473 ("x" + i + "2", x2.toArray map (_.asInstanceOf[Int]))
      c method_71473 ("x" + i + "3", x3.toArray map (_.asInstanceOf[Int]))
      i += 1
    }
  }
}
private[mica] object RuneStorage471 {
  /**
   * 471 serves as both the format marker and the number of entries read.
   */
  val shift: RuneShift.RuneShift = 471
  given key: ComponentKey[RuneStorage471] = ComponentRegistry getOrCreate (
    class_2960 method_60655 ("mica", "runes471"),
    classOf[RuneStorage471],
  )
}
