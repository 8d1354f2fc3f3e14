/*
 * Stores a map from long keys to runes, plus four int tables keyed the same way, as a world
 * component, and moves it to and from saved data. Writing groups keys by rune into a palette and
 * writes parallel arrays for each palette entry. Reading restores entries one by one, but only
 * when the stored "c" value matches the companion's shift.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import org.ladysnake.cca.api.v3.component.ComponentKey
import Duck.mkMap
import Rune.given
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage147 (

  world : World,

  contents : Long2ObjectMap[Rune] = mkMap(),

  heap0 : Long2IntMap = new Long2IntOpenHashMap,
  heap1 : Long2IntMap = new Long2IntOpenHashMap,
  heap2 : Long2IntMap = new Long2IntOpenHashMap,
  heap3 : Long2IntMap = new Long2IntOpenHashMap,

) extends AbstractRuneStorage:

  override type Concrete = RuneStorage147

  // Absent keys read as EmptyRune, so lookups in contents never return null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c : ReadView) : Unit =
    import scala.collection.convert.ImplicitConversions.*
    // When "m" is absent or true, all five maps are emptied first; when it is false, loaded
    // entries merge into the current data.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    // Any other value, including the -1 default when "c" is missing, loads nothing.
    c.method_71425("c", -1L) match
      case RuneStorage147.shift =>
        for
          i <- 0L until RuneStorage147.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        do
          val t = class_2960.method_12829(p)
          // An id that fails to parse gives null, and that entry is skipped.
          if t != null then
            contents(k) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()
    end match

  override def writeData(c : WriteView) : Unit =
    import scala.collection.convert.ImplicitConversions.*
    // Example: {1->A, 2->A, 3->B} gives A->[1,2] and B->[3]; EmptyRune entries are dropped and
    // never written.
    val palette = contents.groupMap((_, v) => v)((k, _) => k) - EmptyRune
    var i = 0
    for ((k, v) <- palette)
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("147" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // unpackLong splits each key, giving two arrays in the same order as v.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map{ x => ((heap0(x), heap1(x)),(heap2(x), heap3(x))) }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // boxed values; a missing one is written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      // i counts palette entries in iteration order, so all arrays for one rune share a suffix.
      i += 1
    end for
  end writeData

  override given ComponentKey[Concrete] = RuneStorage147.key

end RuneStorage147

private[mica] object RuneStorage147:

  val shift : RuneShift.RuneShift = RuneShift(147)

  /**
   * getOrCreate returns the existing key if "mica:runes147" is already registered.
   */
  given key : ComponentKey[RuneStorage147] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes147"),
      classOf[RuneStorage147])

end RuneStorage147
