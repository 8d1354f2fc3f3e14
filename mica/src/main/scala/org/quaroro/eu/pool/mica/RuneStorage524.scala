/*
 * Keeps, per world, a map from packed long positions to Rune values plus four int maps keyed the
 * same way, and saves and loads them through a component key. readData can first clear every map,
 * then fills contents from indexed entries that are resolved through the Rune registry. writeData
 * groups positions by rune and writes, for each rune, its identifier parts, the split positions
 * and the four heap values at each position.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_2385
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

private[mica] case class RuneStorage524(
    world   : World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0   : Long2IntMap          = new Long2IntOpenHashMap(),
    heap1   : Long2IntMap          = new Long2IntOpenHashMap(),
    heap2   : Long2IntMap          = new Long2IntOpenHashMap(),
    heap3   : Long2IntMap          = new Long2IntOpenHashMap(),
  ) extends AbstractRuneStorage:

  override type Concrete = RuneStorage524
  final override given ComponentKey[Concrete] = RuneStorage524.key
  // Absent keys give EmptyRune from fastutil lookups rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // All maps are emptied only when this call returns true; otherwise loaded entries go on top of
    // the current ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    c.method_71425("c", -1) match
      // Entries load only when the value read under "c" equals shift; any other value leaves the
      // maps unchanged.
      case RuneStorage524.shift =>
        (0L until RuneStorage524.shift)
          .map: i =>
             val k = c.method_71425(s"k$i", 0)
             val v = c.method_71424(s"v$i", 0)
             val p = c.method_71428(s"p$v", emptyRuneKey.toString)
             (i,k,v,p)
          .foreach:
            case  (i, k, v, p) =>
              val t = class_2960.method_12829(p)
              // Option skips the entry when method_12829 gives null.
              Option(t).foreach: r =>
                val rune = summon[class_2385[Rune]].method_63535(r)
                contents(k) = rune
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // palette: each rune with the packed positions it occupies
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // i numbers the palette entries, so all keys for one rune share a suffix; for example, the
    // second rune writes p1, h1, d1 and x10 to x13.
    var i = 0
    palette.foreach:
      case  (rune, lst) =>
        val ns = registryFor[Rune].method_10221(rune)

        c.method_71469(s"524$i", ns.method_12836)
        c.method_71469(s"p$i", ns.method_12832)

        // unpackLong splits each position into a pair, which is written as arrays h and d in lst
        // order.
        val (h, l) = lst.map(unpackLong(_)).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)

        // Heap values are gathered in the same lst order, so index j of every x array matches
        // index j of h and d.
        val (i0, i1) = lst.map: k =>
          ((heap0(k), heap1(k)), (heap2(k), heap3(k)))
        .unzip

        val (x0, x1) = i0.unzip
        val (x2, x3) = i1.unzip

        // A null element is written as 0.
        c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
        i += 1

private[mica] object RuneStorage524:
  val shift: RuneShift.RuneShift = RuneShift(524)
  final given key: ComponentKey[RuneStorage524] =
    // getOrCreate returns the key registered under mica:runes524, which the class exposes as its
    // given.
    ComponentRegistry.getOrCreate(
      class_2960 `method_60655` ("mica", "runes524"),
      classOf[RuneStorage524]
    )
end RuneStorage524
