/*
 * Keeps a world-attached component that maps packed long keys to runes, plus four long-to-int side
 * tables, and moves them to and from saved data. Reading rebuilds the rune map from per-entry key
 * and palette-index fields, but only when the stored "c" value equals the shared shift. Writing
 * instead groups keys by rune and emits one palette slot per distinct rune, holding its keys and
 * their side-table values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_1937
import net.minecraft.class_2960
import net.minecraft.class_11372
import net.minecraft.class_11368
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private[mica] object RuneStorage237:
  val shift: RuneShift.RuneShift = RuneShift(237)
  final given key: ComponentKey[RuneStorage237] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes237"), classOf[RuneStorage237])
end RuneStorage237

private[mica] case class RuneStorage237(
  world:    class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0:    Long2IntMap          = new Long2IntOpenHashMap(),
  heap1:    Long2IntMap          = new Long2IntOpenHashMap(),
  heap2:    Long2IntMap          = new Long2IntOpenHashMap(),
  heap3:    Long2IntMap          = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:

  // Lookups of unset keys yield EmptyRune rather than null, which is also why writeData can drop
  // EmptyRune from its palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage237
  final override given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage237.key

  override def readData(c: class_11368): Unit =
    // Reading replaces the whole state by default; only an explicit false for "m" merges loaded
    // entries over existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    end if
    c.method_71425("c", -1L) match
    case RuneStorage237.shift =>
      for
        i <- 0L until RuneStorage237.shift
        k =  c.method_71425("k" + i, 0L)
        v =  c.method_71424("v" + i, 0)
        p =  c.method_71428("p" + v, emptyRuneKey.toString)
        t =  class_2960.method_12829(p)
        // Names that fail to parse are skipped, leaving that key's previous rune, or EmptyRune, in
        // place.
        if t != null
      do contents.update(k, byHavingRegistry[Rune].method_63535(t))
    case _ => ()
  end readData

  override def writeData(c: class_11372): Unit =
    // Contents {1→A, 2→A, 3→B} gives two slots, A→[1,2] and B→[3], numbered in the map's iteration
    // order.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = byHavingRegistry[Rune].registryFor.method_10221(k)
      c.method_71469(RuneStorage237.shift + "" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // Each key becomes one entry in "h" and one in "d" at the same index, matching the x arrays
      // below.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing boxed values are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    end for
  end writeData

end RuneStorage237
