/*
 * Holds a per-world map from long keys to Rune entries, plus four long-to-int side maps, and moves
 * them through a ReadView and a WriteView. readData may clear all five maps, then fills contents
 * by resolving stored identifiers in the Rune registry. writeData groups contents by rune and
 * writes each rune's identifier, split keys and side-map values as parallel arrays under one index
 * suffix.
 */
package org.quaroro.eu.pool.mica

import Duck.mkMap

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.registry.MutableRegistry
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage390(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0:    Long2IntMap          = Long2IntOpenHashMap(),
  heap1:    Long2IntMap          = Long2IntOpenHashMap(),
  heap2:    Long2IntMap          = Long2IntOpenHashMap(),
  heap3:    Long2IntMap          = Long2IntOpenHashMap()) extends AbstractRuneStorage {
  // Absent keys read back as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage390

  override def readData(c: ReadView): Unit = {
    // "m" set means the stored data replaces everything held so far
    if (c.method_71433("m", true)) {
      // "m" defaults to true, so a view that omits it also clears contents and all four heaps
      // before loading.
      contents.clear()
        heap0.clear()
        heap1.clear()
        heap2.clear()
        heap3.clear()
    }

    // only the 390 layout is understood; any other value is ignored
    c.method_71425("c", -1L) match {
      case RuneStorage390.shift =>
        (0L until RuneStorage390.shift).map { i =>
          val K = c.method_71425(s"k$i", 0L)
          val V = c.method_71424(s"v$i", 0)
          // The identifier is read under the index taken from v$i, not under i; when absent, the
          // empty rune key's string is used.
          val P = c.method_71428(s"p$V", emptyRuneKey.toString)
          (i, K, V, P)
        }
          .foreach { (i, k, v, p) =>
            val t = Identifier.method_12829(p)
            // A null parse result is skipped, leaving that key's entry unchanged.
            Option(t).foreach { r =>
              contents(k) = summon[MutableRegistry[Rune]].method_63535(r)
            }
          }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Example: {1->A, 2->A, 3->EmptyRune} gives {A -> [1, 2]}, so empty entries are never written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
      palette
        .foreach { (k, v) =>
          val ns = summon[MutableRegistry[Rune]].registryFor.method_10221(k)
          c.method_71469(s"390$i", ns.method_12836())
            c.method_71469(s"p$i", ns.method_12832())
          val (h, l) = v.map(unpackLong(_)).unzip
          c.method_71473(s"h$i", h.toArray)
          c.method_71473(s"d$i", l.toArray)
          val pairs =
            // Keys missing from a heap map yield its default return value, 0 in fastutil unless
            // changed.
            v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
          val (p1, p2) = pairs.unzip
          val (x0, x1) = p1.unzip
          val (x2, x3) = p2.unzip
          c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
          c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
          c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
          c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
          i += 1
        }
  }

  final override given ComponentKey[Concrete] = RuneStorage390.key
}

private[mica] object RuneStorage390 {
  val shift = RuneShift(390)

  final given key: ComponentKey[RuneStorage390] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes390"), classOf[RuneStorage390])
}
