/*
 * Keeps, per world, a map from long positions to runes plus four long-to-int side tables, and
 * moves them to and from saved views. readData may clear everything, then reads indexed position
 * and rune-id entries. writeData groups positions by rune and writes one indexed set of keys per
 * rune, with the side-table values as parallel int arrays.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960.method_60655
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage634(
  world: World,
  override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  override val heap0: Long2IntMap = new Long2IntOpenHashMap,
  override val heap1: Long2IntMap = new Long2IntOpenHashMap,
  override val heap2: Long2IntMap = new Long2IntOpenHashMap,
  override val heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage634
  override final given ComponentKey[Concrete] = RuneStorage634.key
  // Lookups of absent positions return EmptyRune instead of the map's built-in default.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: ReadView): Unit =
    // When flag "m" is true, or missing, all five maps are cleared first; when it is false, the
    // entries read are merged into the existing data.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    end if
    val count = c.method_71425("c", -1L)
    count match
      // Entries are read only when the stored count equals shift; any other count, including the
      // -1 default for a missing key, reads nothing.
      case RuneStorage634.shift =>
        for
          i <- 0L until count
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do
          import net.minecraft.class_2960
          val t = class_2960.method_12829(p)
          // A null parse result is skipped, so that position keeps its previous rune.
          Option(t).foreach(r => contents.update(k, byHavingRegistry[Rune].method_63535(r)))
        end for
      case _ => ()
    end match
  end readData
  override def writeData(c: WriteView): Unit = {
    // rune -> positions holding it
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette
    do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"634$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // The four side-table values for each position become four arrays that run parallel to h and
      // d; null values are written as 0.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      
      c.method_71473(s"x${i}0", x0.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map[Int](x => if x == null then 0 else x))
      i += 1
    end for
  }
end RuneStorage634

private[mica] object RuneStorage634:
  val shift: RuneShift.RuneShift = RuneShift(634)
  final given key: ComponentKey[RuneStorage634] = ComponentRegistry.getOrCreate(method_60655("mica", "runes634"), classOf[RuneStorage634])
end RuneStorage634
