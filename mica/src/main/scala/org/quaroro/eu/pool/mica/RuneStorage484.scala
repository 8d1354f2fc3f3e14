/*
 * Component holding runes keyed by packed long positions, plus four parallel long-to-int maps,
 * registered under the key made in the companion object. Loading reads a count, then for each
 * index a key, a palette index and an identifier, and resolves the identifier through the rune
 * registry. Saving groups keys by rune and writes one identifier per group with parallel int
 * arrays for the unpacked keys and the four heap values.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private[mica] case class RuneStorage484(
  override val world: class_1937,
  override val contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  override val heap0: Long2IntMap = new Long2IntOpenHashMap,
  override val heap1: Long2IntMap = new Long2IntOpenHashMap,
  override val heap2: Long2IntMap = new Long2IntOpenHashMap,
  override val heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
  // Lookups of absent keys give EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage484
  override given ComponentKey[Concrete] = RuneStorage484.key
  override def readData(c: class_11368): Unit =
    // The "m" flag defaults to true, so data lacking it replaces all five maps; when false, loaded
    // entries are added to the existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    end if
    // only the stored count 484 is accepted; any other value reads nothing
    for
      i <- 0l until (c.method_71425("c", -1l) match
        case RuneStorage484.shift => RuneStorage484.shift
        case _ => 0)
      k = c.method_71425(s"k$i", 0l)
      v = c.method_71424(s"v$i", 0)
      // The identifier is found through palette index v, not i, so entries sharing an index share
      // a rune; a missing entry falls back to the empty rune's key.
      p = c.method_71428(s"p$v", emptyRuneKey.toString())
      // A string that doesn't parse as an identifier gives null, which Option turns into a skipped
      // entry.
      t <- Option(class_2960.method_12829(p))
    do
      contents(k) = byHavingRegistry[Rune].method_63535(t)
    end for
  end readData

  override def writeData(c: class_11372): Unit =
    // Inverts contents into rune-to-keys lists, e.g. {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]};
    // keys holding EmptyRune are not written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"484$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Each key splits into two ints, kept as parallel arrays in the same order as v.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Heap values are taken in key order, so index j of every x array matches index j of h and
      // d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null values are written as 0.
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x))
      // The counter i numbers the groups, so suffix i ties one rune's name, path and arrays
      // together.
      i += 1
    end for
  end writeData

end RuneStorage484
private[mica] object RuneStorage484:
  val shift = RuneShift(484)
  given key: ComponentKey[RuneStorage484] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes484"),
    classOf[RuneStorage484]
  )
end RuneStorage484
