/*
 * Persists a world-attached component that maps long keys to runes, with four long-to-int tables
 * alongside. readData may wipe every map, then restores entries only when the stored count equals
 * shift, resolving each rune id through the registry. writeData groups keys by rune, drops
 * EmptyRune, and writes each group's id parts, split keys and table values under one index.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import net.minecraft.class_2385
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2960
import scala.collection.convert.ImplicitConversions._
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.class_11368
import net.minecraft.class_11372

private[mica] case class RuneStorage648
  ( world : class_1937
  , contents : Long2ObjectMap[Rune] = Duck.mkMap()
  , heap0 : Long2IntMap = Long2IntOpenHashMap()
  , heap1 : Long2IntMap = Long2IntOpenHashMap()
  , heap2 : Long2IntMap = Long2IntOpenHashMap()
  , heap3 : Long2IntMap = Long2IntOpenHashMap()
  )
    extends AbstractRuneStorage {

  // Lookups of absent keys return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage648

  override def readData(c : class_11368) : Unit = {
    // A missing "m" flag defaults to true, so a load without it replaces all prior state instead
    // of merging into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
      ()
    // Any stored count other than shift, including the -1 default when "c" is absent, restores no
    // entries.
    c.method_71425("c", -1) match {
      case RuneStorage648.shift =>
        for
          i <- 0L until RuneStorage648.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          // The id is read by the entry's value v, not its index i, so several entries can share
          // one stored id.
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        do
          val t = class_2960.method_12829(p)
          // Option guards against a null parse result, and that entry is skipped.
          Option(t).foreach { r =>
            contents(k) = summon[class_2385[Rune]].method_63535(r)
          }
      case _ => ()
    }
  }

  override def writeData(c : class_11372) : Unit = {
    // Example: keys 1 and 2 both holding rune A become A -> [1, 2], written under index 0.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(summon).method_10221(k)
      c.method_71469("648" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // Each key is split into two parts, which go to separate "h" and "d" arrays in the group's
      // key order.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (x01, x23) = v.map(v => ((heap0(v), heap1(v)), (heap2(v), heap3(v)))).unzip
      val (x0, x1) = x01.unzip
      val (x2, x3) = x23.unzip
      // missing heap entries are written as 0
      c.method_71473("x" + i + 0, x0.toArray.map(x => if x == null then 0 else x : Int))
      c.method_71473("x" + i + 1, x1.toArray.map(x => if x == null then 0 else x : Int))
      c.method_71473("x" + i + 2, x2.toArray.map(x => if x == null then 0 else x : Int))
      c.method_71473("x" + i + 3, x3.toArray.map(x => if x == null then 0 else x : Int))
      i += 1
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage648.key
}

private[mica] object RuneStorage648 {
  val shift : RuneShift.RuneShift = RuneShift(648)
  final lazy given key : ComponentKey[RuneStorage648] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes648"), classOf[RuneStorage648])
}
