/*
 * Keeps, per world, a map from long keys to Rune plus four long-to-int side maps, and moves them
 * to and from a component's saved data. readData can clear everything first, then loads only when
 * the stored count field matches the shift value. writeData groups keys by their rune and writes,
 * for each rune, its identifier parts, the split keys and the matching values from the four side
 * maps as arrays.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.registry.Registry
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*
import scala.language.implicitConversions

private[mica] object RuneStorage444 {
  /**
   * Used both as the value "c" must hold for loading and as the loop bound.
   */
  val shift: RuneShift.RuneShift = RuneShift(444)
  given key: ComponentKey[RuneStorage444] =
    ComponentRegistry.getOrCreate(
      Identifier.method_60655("mica", "runes444"),
      classOf[RuneStorage444]
    )
}
private[mica] case class RuneStorage444(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage444

  // Absent keys read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  final override given ComponentKey[Concrete] = RuneStorage444.key

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so data without "m" replaces every map; only a stored false
    // merges.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    c.method_71425("c", -1L) match
      case RuneStorage444.shift =>
        for i <- 0L until RuneStorage444.shift
            k = c.method_71425(s"k$i", 0L)
            v = c.method_71424(s"v$i", 0)
            p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do
          // A null parse result is skipped instead of stored.
          Option(Identifier.method_12829(p)).foreach(r =>
            contents(k) = summon[Registry[Rune]].method_63535(r)
          )
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Each rune maps to all its keys; EmptyRune entries are dropped, so they are never written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"444$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, d) = v.map(x => unpackLong(x)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", d.toArray)
      val (p1, p2) =
        v.map(x =>
          ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
        ).unzip
      val (h0, h1) = p1.unzip
      val (h2, h3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473(s"x${i}0", h0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}1", h1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}2", h2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}3", h3.toArray.map(x => if x == null then 0 else x.intValue))
      // Indices stay dense from 0, following the palette's iteration order.
      i += 1
    end for

end RuneStorage444
