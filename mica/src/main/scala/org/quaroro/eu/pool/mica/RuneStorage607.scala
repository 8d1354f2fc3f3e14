/*
 * Holds a per-world map from long keys to Rune values, plus four long-to-int side maps, and saves
 * and loads them as a component registered under mica:runes607. Saving groups keys by rune into a
 * palette and writes each rune's id with its keys and side-map values as int arrays, suffixed by
 * palette position. Loading may first clear every map, and then proceeds only when the stored
 * count equals 607, resolving each entry's id through the rune registry.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import net.minecraft.class_2960
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.ladysnake.cca.api.v3.component.ComponentKey
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage607(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage607
  // Lookups of absent keys return EmptyRune instead of null, which lets writeData drop unused
  // slots by excluding EmptyRune.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so data lacking it replaces the contents and all four side maps
    // rather than merging into them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // The count defaults to -1, so only a stored value exactly equal to shift triggers loading;
    // otherwise the maps keep whatever the optional clear left.
    c.method_71425("c", -1) match
      case RuneStorage607.shift =>
        (0L until RuneStorage607.shift)
          .map(i =>
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          )
          .foreach((i, k, v, p) =>
            Option(class_2960.method_12829(p)).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
          )
      case _ => ()
    end match
  end readData
  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to keys, e.g. {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}, and
    // removes EmptyRune so empty slots are never written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Palette position, used as the suffix on every field for one rune so its id, key and side-map
    // arrays line up.
    var i = 0
    for (k, v) <- palette do
      val ns      = registryFor(byHavingRegistry[Rune]).method_10221(k)
      val ns_name = ns.method_12836()
      val ns_path = ns.method_12832()
      c.method_71469("607" + i, ns_name)
      c.method_71469("p" + i, ns_path)
      // unpackLong splits each key into two ints, which are written as the parallel h and d
      // arrays.
      val (h, l)           = v.map(unpackLong(_)).unzip
      val (p1, p2)         = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1)         = p1.unzip
      val (x2, x3)         = p2.unzip
      c.method_71473("h" + i, h.toArray[Int])
      c.method_71473("d" + i, l.toArray[Int])
      // missing (null) heap entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(x => x.asInstanceOf[Int]))
      i += 1
    end for
  end writeData
  override given ComponentKey[Concrete] = RuneStorage607.key
end RuneStorage607
private[mica] object RuneStorage607:
  /**
   * Serves both as the count marker readData expects and as the number of entries it reads.
   */
  val shift: RuneShift = 607
  given key: ComponentKey[RuneStorage607] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes607"), classOf[RuneStorage607])
end RuneStorage607
