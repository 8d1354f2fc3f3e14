/*
 * Keeps a world's map from long keys to runes, plus four long-to-int tables keyed the same way,
 * and saves and loads them through read and write views. Writing groups keys by rune into a
 * palette and stores, per palette entry, two id strings, the two parts unpackLong yields for each
 * key, and that key's four table values. Reading clears every map by default, then loads entries
 * only when the stored count equals shift.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Duck.mkMap
import org.quaroro.eu.pool.mica.RuneStorage713.*
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage713(world: World,
                                        contents: Long2ObjectMap[Rune] = mkMap(),
                                        heap0: Long2IntMap = Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = Long2IntOpenHashMap(),
                                        ) extends AbstractRuneStorage:
  // Absent keys read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage713

  override given ComponentKey[Concrete] = RuneStorage713.key

  override def readData(c: ReadView): Unit =
    // A missing flag counts as true, so maps are cleared by default; false merges loaded entries
    // into the current ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Only a count equal to shift is read, so exactly 713 entries are expected; the -1 default for
    // a missing count skips loading.
    c.method_71425("c", -1L) match
      case l if l == shift =>
        (0L until l).map { i =>
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          // v is a palette index, choosing which p entry holds this key's rune id.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }.foreach { (_, k, _, p) =>
          val t = class_2960.method_12829(p)
          // A null parse result is skipped, leaving key k unset.
          Option(t).foreach(r => contents(k) = byHavingRegistry.method_63535(r))
        }
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Positions grouped by rune; empty runes are not written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Palette index i links every value written for one rune.
    palette.zipWithIndex.foreach { case ((k, v), i) =>
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469("713"+i, ns.method_12836())
      c.method_71469("p"+i.toString, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h"+i, h.toArray)
      c.method_71473("d"+i, l.toArray)
      // Heap values are gathered in the order of v, so index j of each x array matches index j of
      // h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x"+i+"0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"3", x3.toArray.map(_.asInstanceOf[Int]))
    }

private[mica] object RuneStorage713:
  val shift: RuneShift = 713

  given key: ComponentKey[RuneStorage713] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes713"), classOf[RuneStorage713])
