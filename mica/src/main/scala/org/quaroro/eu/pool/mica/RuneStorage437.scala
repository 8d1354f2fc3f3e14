/*
 * A world-attached component holding runes by long key plus four long-to-int side maps. readData
 * may clear all maps first, then loads entries only when the stored count matches the shift.
 * writeData groups keys by rune into a palette and writes one numbered entry per rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.`map AsScala`

private[mica] object RuneStorage437 {
  val shift: RuneShift.RuneShift = RuneShift(437)

  given key: ComponentKey[RuneStorage437] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes437"),
    classOf[RuneStorage437],
  )

}

private[mica] case class RuneStorage437(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {

  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage437

  final override given ComponentKey[Concrete] = RuneStorage437.key

  override def readData(c: ReadView): Unit = {
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    }
    // any other stored count reads nothing
    c.method_71425("c", -1L) match
      // A stable-identifier pattern, so it matches only when the stored count equals shift.
      case RuneStorage437.shift =>
        (for {
          i <- 0L until RuneStorage437.shift
          k = c.method_71425(s"k${i}", 0L)
          v = c.method_71424(s"v${i}", 0)
          // A missing entry falls back to the empty rune's id.
          p = c.method_71428(s"p${v}", emptyRuneKey.toString())
        } yield (i, k, v, p)).foreach {
          case (_, k, _, p) =>
            val t = class_2960.method_12829(p)
            // Option skips a null parse result, so that entry is not stored.
            Option(t).foreach { t => contents.update(k, byHavingRegistry[Rune].method_63535(t)) }
        }
      case _ => ()
  }

  override def writeData(c: WriteView): Unit = {

    // Inverts contents, e.g. 1→A, 2→A, 3→B gives A→[1,2], B→[3]; EmptyRune slots are dropped.
    val palette = this.contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    for ((k, v) <- palette) {

      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)

      c.method_71469(s"437${i}", ns.method_12836())
      c.method_71469(s"p${i}", ns.method_12832())

      // Each key splits into two parts, stored as parallel arrays.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)
      // Here i is the lambda's key, shadowing the palette counter.
      val (p1, p2) = v.map(i => heap0(i) -> heap1(i) -> (heap2(i) -> heap3(i))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing boxed values become 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1
    }
  }

}
