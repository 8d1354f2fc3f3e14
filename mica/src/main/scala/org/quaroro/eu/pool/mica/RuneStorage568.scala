/*
 * Persists a per-world map from long keys to Rune values, plus four long-to-int tables, as a
 * component under mica:runes568. writeData groups keys by rune and writes each rune's id, its
 * split keys and four arrays of table values. readData clears state unless "m" reads false, then
 * rebuilds contents from numbered k, v and p entries only when "c" equals shift; the tables are
 * cleared but not refilled.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2960
import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import scala.jdk.CollectionConverters.*
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import it.unimi.dsi.fastutil.longs.Long2IntMap

private[mica] case class RuneStorage568(world: World, contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
                                heap0: Long2IntMap = new Long2IntOpenHashMap(), heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                heap2: Long2IntMap = new Long2IntOpenHashMap(), heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage {
  // Lookups on absent keys yield EmptyRune, and writeData drops the EmptyRune group, so such
  // entries are not persisted.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage568

  override given ComponentKey[Concrete] = RuneStorage568.key

  override def readData(c: ReadView): Unit = {
    // The fallback is also true, so state is cleared unless "m" explicitly reads false, in which
    // case read entries merge into existing ones.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any other value, including the default -1, falls to the default case and reads nothing.
    c.method_71425("c", -1) match {
      case RuneStorage568.shift =>
        (0L until RuneStorage568.shift).map({i =>
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }).foreach({entry =>
          class_2960.method_12829(entry._4) match {
            case t =>
              // An id that fails to parse gives null and is skipped; otherwise key k maps to the
              // registry rune for t.
              if (t != null) contents.asScala.update(entry._2, byHavingRegistry[Rune].method_63535(t))
          }
        })
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune to keys, so every array written for one rune shares its index i.
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("568" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473("x" + i + 0, x0.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + 1, x1.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + 2, x2.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + 3, x3.toArray.map(x => if (x == null) 0 else x.intValue))
      i += 1
    }
  }
}

private[mica] object RuneStorage568 {
  val shift: RuneShift = 568
  /**
   * Supplies the given key the class exposes.
   */
  given key: ComponentKey[RuneStorage568] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes568"), classOf[RuneStorage568])
}
