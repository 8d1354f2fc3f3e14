/*
 * Keeps runes under long keys plus four long-to-int tables, and moves them to and from a
 * component's saved view. Loading may first clear every map, then reads 296 key, index and id
 * entries only when the stored count equals the shift, resolving each id through the rune
 * registry. Saving inverts the map into one palette entry per distinct rune, writing its id with
 * parallel per-key arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.given
import scala.language.implicitConversions

import RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage296(
  world: World,

  contents: Long2ObjectMap[Rune] = Duck.mkMap(),

  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),

) extends AbstractRuneStorage {
  // Absent keys read as EmptyRune, and writeData likewise drops every key mapped to EmptyRune.
  contents defaultReturnValue EmptyRune

  override type Concrete = RuneStorage296

  override given ComponentKey[Concrete] = RuneStorage296.key

  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so a view without it wipes all five maps; a false flag merges
    // loaded entries over the current ones.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Only a count of 296 is matched; any other value loads no entries.
    c.method_71425("c", -1) match {
      case RuneStorage296.shift =>
        for {
          i <- 0L until RuneStorage296.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          // Each palette index v names a stored id string; a missing one falls back to the empty
          // rune's id.
          p = c.method_71428(s"p$v", emptyRuneKey.toString())
        } {
          val t = Identifier.method_12829(p)
          // A null parse result is skipped by Option, leaving that key unset so it reads as
          // EmptyRune.
          Option(t).foreach(t => contents(k) = byHavingRegistry[Rune].method_63535(t))
        }
      case _ =>
    }
  }
  override def writeData(c: WriteView): Unit = {
    // groupMap inverts the map: keys 5→A, 9→A, 7→B become A→[5,9] and B→[7], each rune then taking
    // index i in iteration order.
    val palette = contents
      .groupMap(_._2)(_._1)
      - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"296$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // unpackLong splits each key into two parts, stored as arrays h and d in the same order as
      // v.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // one int array per heap for this palette entry
      val (p1, p2) = v.map { x =>
        (heap0(x), heap1(x)) -> (heap2(x), heap3(x))
      }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Position j in h, d and x0 to x3 refers to the same key.
      c.method_71473(s"x${i}0", x0.toArray.map { x => if (x eq null) 0 else x })
      c.method_71473(s"x${i}1", x1.toArray.map { x => if (x eq null) 0 else x })
      c.method_71473(s"x${i}2", x2.toArray.map { x => if (x eq null) 0 else x })
      c.method_71473(s"x${i}3", x3.toArray.map { x => if (x eq null) 0 else x })
      i += 1
    }
  }
}

private[mica] object RuneStorage296 {
  val shift: RuneShift = 296

  /**
   * Supplies the given key the class exposes, under the id mica:runes296.
   */
  given key: ComponentKey[RuneStorage296] =
    ComponentRegistry.getOrCreate(
      Identifier.method_60655("mica", "runes296"),
      classOf[RuneStorage296],
    )
}
