/*
 * Keeps a per-world store mapping long keys to Rune values, plus four long-to-int side maps, and
 * saves it grouped by rune. writeData gives each distinct non-empty rune an index i and writes,
 * under keys suffixed with i, the rune's identifier parts, its keys split by unpackLong, and the
 * four side-map values for each key. readData may first clear all five maps, then loads entries
 * only when the value under "c" matches shift. The companion holds shift and the component key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960 as Id
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.{
  Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap
}

import Duck.mkMap

private[mica] case class RuneStorage110(
  override val world: World,
  contents: Long2ObjectMap[Rune]  = mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Lookups of absent keys yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage110
  import RuneStorage110.given

  override def readData(c: ReadView) : Unit =
    // With the "m" flag (default true) set, loading replaces the stored maps instead of merging
    // into them.
    if c.method_71433("m", true)
    then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // A missing "c" yields -1, which falls through to the no-op case.
    c.method_71425("c", -1) match
      case RuneStorage110.shift =>
        (0L until RuneStorage110.shift)
        .map: i =>
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString())
          (i, k, v, p)
        .foreach: (i, k, v, p) =>
          // Option drops a null parse result, so such entries are skipped.
          Option(Id.method_12829(p))
          .foreach: p =>
            val rune : Rune = byHavingRegistry[Rune].method_63535(p)
            contents(k) = rune
      case _ => ()

  override def writeData(c: WriteView) : Unit =
    // Maps each rune to its keys, e.g. {1→A, 2→A, 3→EmptyRune} becomes {A→[1, 2]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = Rune.registry.method_10221(k)
      c.method_71469("110" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // Looks keys up in the same order as v, so each x array lines up with the h and d arrays;
      // absent keys give the maps' default of 0.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + 0, x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 1, x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 2, x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 3, x3.toArray.map(_.asInstanceOf[Int]))

      i += 1

  final override lazy given ComponentKey[Concrete] = RuneStorage110.key
end RuneStorage110

private[mica] object RuneStorage110:
  val shift: RuneShift.RuneShift = RuneShift(110)

  final lazy given key : ComponentKey[RuneStorage110] =
    ComponentRegistry.getOrCreate(
       Id.method_60655("mica", "runes110")
      ,classOf[RuneStorage110])
