/*
 * Stores a map from long keys to Rune values, plus four long-to-int maps, as a component read and
 * written through string-keyed entries. readData may clear all five maps first, then loads entries
 * only when the stored count matches shift. writeData groups keys by rune, skips EmptyRune, and
 * writes one numbered block per rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2385
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage717(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage717

  final override given ComponentKey[Concrete] = RuneStorage717.key

  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so a read replaces the current state unless "m" is stored as
    // false.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    end if

    // An absent count reads as -1, which falls to the no-op case, so nothing loads.
    val len = c.method_71425("c", -1L)
    len match
      case RuneStorage717.shift =>
        for
            i <- 0L until RuneStorage717.shift
            k = c.method_71425("k" + i, 0L)
            v = c.method_71424("v" + i, 0)
            // The id is found through v, so entries sharing a v resolve to the same rune.
            p = c.method_71428("p" + v, emptyRuneKey.toString)
            // Option drops a null parse result, so an unparsable id skips that entry.
            r <- Option(class_2960.method_12829(p))
        do
          contents.update(k, summon[class_2385[Rune]].method_63535(r))
        end for
      case _ => ()
    end match
  end readData

  override def writeData(c: class_11372): Unit =
    // Inverts contents, e.g. {1→A, 2→A, 3→B} becomes A→[1,2], B→[3].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    // one entry per rune: its id, its packed positions and their heap indices
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("717" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // Each key splits into a pair whose halves go to the parallel arrays h and d.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Reads the same keys in the same order, so index j in h, d and each x array describes one
      // key.
      val (p1, p2) = v.map(x => ((heap0.apply(x), heap1.apply(x)), (heap2.apply(x), heap3.apply(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1
    end for
  end writeData
end RuneStorage717

private[mica] object RuneStorage717:
  val shift: RuneShift.RuneShift = RuneShift(717)

  /**
   * Registered under "mica:runes717".
   */
  given key: ComponentKey[RuneStorage717] = ComponentRegistry
    .getOrCreate(class_2960.method_60655("mica", "runes717"), classOf[RuneStorage717])
end RuneStorage717
