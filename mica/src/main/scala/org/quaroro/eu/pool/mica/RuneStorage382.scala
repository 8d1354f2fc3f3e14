/*
 * Stores Rune values keyed by long position keys for a world, plus four long-to-int side tables,
 * as a component registered under mica:runes382. Reads and writes by position go through
 * AbstractRuneStorage. writeData groups positions by rune into a numbered palette and writes each
 * rune's identifier, its split position keys and the side-table values. readData clears all state
 * when the "m" entry reads true (its default), then restores entries only when "c" equals shift.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2338
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage382(world: class_1937,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap(),
                                       ) extends AbstractRuneStorage {
  override type Concrete = RuneStorage382

  // Lookups of absent keys in contents yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def apply(pos: class_2338): Rune = super[AbstractRuneStorage].apply(pos)

  override def update(pos: class_2338, rune: Rune): Unit = super[AbstractRuneStorage].update(pos,rune)

  override def readData(c: class_11368): Unit = {
    if (c.method_71433("m", true)) {
      // drop all stored state before reading
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // A missing "c" reads as -1, and any value other than shift skips loading.
    c.method_71425("c", -1L) match {
      case RuneStorage382.shift =>
        (0L until RuneStorage382.shift).map { i =>
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          // The name is fetched by the stored v index rather than i, so several keys can share one
          // name; a missing name falls back to emptyRuneKey.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }.foreach {
          case (i, k, v, p) =>
            // A null parse result is skipped, so that key keeps whatever contents already held.
            Option(class_2960.method_12829(p)).foreach { r =>
              contents(k) = byHavingRegistry[Rune].method_63535(r)
            }
        }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // For example, contents {1→A, 2→A, 3→EmptyRune} gives palette {A→[1,2]}, so positions holding
    // EmptyRune are never written.
    val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("382" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Each key is split by unpackLong into two ints, kept in parallel arrays in v's order.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Side-table values are collected in the same order, so index j of every array for this rune
      // refers to the same position.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
      i = i + 1
    }
  }

  final override given ComponentKey[Concrete] = RuneStorage382.key
}

private[mica] object RuneStorage382 {
  /**
   * readData compares the stored "c" value with this marker.
   */
  val shift: RuneShift.RuneShift = RuneShift(382)
  final given key: ComponentKey[RuneStorage382] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica","runes382"),classOf[RuneStorage382])
}
