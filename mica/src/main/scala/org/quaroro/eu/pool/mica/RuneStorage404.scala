/*
 * Keeps a per-world component that maps packed long keys to runes, with four parallel long-to-int
 * maps for extra per-key values. readData optionally clears every map, then fills contents from
 * numbered key/value/id fields, but only when the stored "c" count equals shift. writeData groups
 * contents by rune and writes one indexed entry per distinct rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.quaroro.eu.pool.mica.Duck.mkMap
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage404
(
  world : class_1937,
  contents : Long2ObjectMap[Rune] = mkMap(),
  heap0 : Long2IntMap = new Long2IntOpenHashMap(),
  heap1 : Long2IntMap = new Long2IntOpenHashMap(),
  heap2 : Long2IntMap = new Long2IntOpenHashMap(),
  heap3 : Long2IntMap = new Long2IntOpenHashMap(),
)
  extends AbstractRuneStorage
{
  override type Concrete = RuneStorage404

  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // A missing "m" flag counts as true, so data is cleared unless it is explicitly false.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any other count, including the -1 default for a missing field, reads nothing.
    c.method_71425("c", -1L) match {
      case RuneStorage404.shift =>
        (0L until RuneStorage404.shift)
          .map{i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          }
          .foreach { (_, k, _, p) =>
            // Ids that parse to null are skipped, so their keys stay unset.
            Option(class_2960.method_12829(p))
              .foreach { r =>
                contents.update(k, byHavingRegistry[Rune].method_63535(r))
              }
          }
      case _ => ()
    }

  override def writeData(c: class_11372): Unit = {
    // one palette entry per rune: its id, unpacked positions and heap values
    val palette = (contents.groupMap (_._2) (_._1)) - EmptyRune
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("404" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = (v map (unpackLong(_))).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Keys missing from a heap map read as that map's default return value.
      val (p1, p2) = (v map (x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

  override given ComponentKey[Concrete] = RuneStorage404.key
}
private[mica] object RuneStorage404 {
  val shift: RuneShift = 404
  given key : ComponentKey[RuneStorage404] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes404"), classOf[RuneStorage404])
}
