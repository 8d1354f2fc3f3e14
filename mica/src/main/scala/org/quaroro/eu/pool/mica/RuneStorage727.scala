/*
 * Keeps a per-world map from long keys to Rune values, plus four long-to-int side tables, as a
 * registered component. readData can clear every map and then fill contents from 727 indexed
 * entries. writeData inverts contents into one numbered block per distinct rune.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.jdk.CollectionConverters.*
import Duck.*
import RuneShift.RuneShift
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11372
import net.minecraft.class_11368
import net.minecraft.class_2385
import net.minecraft.class_2960
import net.minecraft.class_1937

private[mica] case class RuneStorage727(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage727
  // Lookups of absent keys yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune) // yeah this is not serialized. fine.

  override final given ComponentKey[Concrete] = RuneStorage727.key

  override def readData(c: class_11368): Unit =
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Any "c" value other than 727, including the -1 fallback when it is absent, leaves contents
    // as they are.
    c.method_71425("c", -1L) match
      case RuneStorage727.shift =>
        for
          (_, k, _, p) <- (0L until RuneStorage727.shift).map { i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            // The rune id is read under "p" plus the entry's v index, so several keys can share
            // one palette id; without one, the empty rune's id is used.
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          }
        do Option(class_2960.method_12829(p)).foreach(r => contents.asScala(k) = summon[class_2385[Rune]].method_63535(r))
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // For example, {1->A, 2->A, 3->EmptyRune} becomes {A->[1, 2]}.
    val palette = contents
      .asScala
      .groupMap((_, v) => v)((k, _) => k) - EmptyRune
    var i = 0
    for ((k, v) <- palette)
      do
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469("727" + i, ns.method_12836)
        c.method_71469("p" + i, ns.method_12832)
        // unpackLong splits each key into two halves, written as the parallel arrays h and d.
        val (h, l) = v.map(k => unpackLong(k)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        // Side-table values follow the key order, so index j of every x array belongs to key j.
        val (p1, p2) = v
          .map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k))))
          .unzip
        val (x01, x11) = p1.unzip
        val (x21, x31) = p2.unzip
        // Null entries are written as 0.
        c.method_71473("x" + i + "0", x01.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i + "1", x11.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i + "2", x21.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i + "3", x31.toArray.map(x => if x == null then 0 else x.intValue))
        i += 1
end RuneStorage727

private[mica] object RuneStorage727:
  val shift: RuneShift = 727
  given key: ComponentKey[RuneStorage727] = ComponentRegistry
    .getOrCreate(
      class_2960.method_60655("mica", "runes727"),
      classOf[RuneStorage727]
    )
