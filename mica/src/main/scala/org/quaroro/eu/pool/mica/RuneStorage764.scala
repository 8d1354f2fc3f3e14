/*
 * Keeps a per-world table from long keys to runes, plus four long-to-int side tables, and saves
 * and loads them through a component key. writeData groups the keys by rune and writes, for each
 * rune, its identifier parts, its keys split by unpackLong, and the matching side-table values,
 * all under names suffixed with a group index. readData may first clear all five tables, then
 * refills contents only when the stored "c" value matches shift.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Duck.mkMap

import scala.collection.convert.ImplicitConversions.*
import net.minecraft.class_2960
import net.minecraft
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage764(world: minecraft.class_1937
  , contents: Long2ObjectMap[Rune] = mkMap()
  , heap0: Long2IntMap  = Long2IntOpenHashMap()
  , heap1: Long2IntMap  = Long2IntOpenHashMap()
  , heap2: Long2IntMap  = Long2IntOpenHashMap()
  , heap3: Long2IntMap  = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Makes lookups of keys with no entry return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage764

  final override given ComponentKey[Concrete] = RuneStorage764.key

  override def readData(c: minecraft.class_11368): Unit =
    // The flag defaults to true, so data without an "m" entry replaces all five tables rather than
    // merging into them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Entries load only when "c" matches shift; on any other value the tables keep what the clear
    // step left.
    c.method_71425("c", -1L) match
      case RuneStorage764.shift =>
        (0L until RuneStorage764.shift)
          .map { i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            // The identifier string is looked up by the value read at v, not by i, and falls back
            // to the empty rune's identifier.
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          }
          .foreach { case (_, k, _, p) =>
            // Option drops the entry when parsing gives null, so contents is left unchanged for
            // that key.
            Option(class_2960.method_12829(p)).foreach: r =>
              contents(k) = summon[minecraft.class_2385[Rune]].method_63535(r)
          }
      case _ => ()

  override def writeData(c: minecraft.class_11372): Unit =
    // Inverts contents into rune to keys, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]};
    // EmptyRune entries are removed and write nothing.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // i numbers the rune groups and suffixes every name written for one group.
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("764" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Each key is split by unpackLong into two parts, written as the parallel arrays h and d.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) =
        // Reads the four side tables for each key in key order, so index j of every x array
        // belongs to the j-th key of the h and d arrays.
        v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
          .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null values are written as 0.
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x))
      i += 1
end RuneStorage764

private[mica] object RuneStorage764:
  /**
   * The value readData compares "c" against, and the number of k/v entries it reads.
   */
  val shift: RuneShift.RuneShift = RuneShift(764)

  final given key: ComponentKey[RuneStorage764] =
    // Component key registered under the identifier mica:runes764.
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes764"), classOf[RuneStorage764])
