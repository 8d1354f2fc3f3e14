/*
 * Stores a per-world map from long keys to Rune values, with four parallel long-to-int maps, as a
 * component registered under "runes558". readData may clear every map, then resolves indexed
 * entries into contents through the Rune registry. writeData groups keys by rune and writes each
 * group's rune id, split keys and heap values as arrays numbered by group.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage558(
  val world: World,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  val heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage558
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so data without it replaces all current state rather than merging
    // into it.
    if c.method_71433("m", true) then {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    c.method_71425("c", -1L) match {
      // This is a stable-identifier pattern, so the loop runs only when the stored count equals
      // shift; any other value leaves contents untouched.
      case RuneStorage558.shift =>
      for ((i, k, v, p)
        <- (0L until RuneStorage558.shift)
          .map { i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            // the palette entry is looked up by the stored value index
            val p = c.method_71428("p" + v, emptyRuneKey.toString())
            (i, k, v, p)
          }
      ) {
        val t = class_2960.method_12829(p)
        // Option turns an id that fails to parse into None, so that entry is skipped.
        for (r <- Option(t))
          contents(k) = byHavingRegistry[Rune].method_63535(r)
      }
      case _ => ()
    }
  }
  override def writeData(c: WriteView): Unit = {
    val palette =
        // For example, contents {1→A, 2→A, 3→B} gives A→[1,2] and B→[3], and each group is written
        // under its own index i.
        contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("558" + i, ns.method_12836())
      c.method_71469("p"   + i, ns.method_12832())
      // Each key is split by unpackLong into two parts, kept in the h and d arrays in the same
      // order as the x arrays.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i = i + 1
    }
  }

  final override given ComponentKey[Concrete] = RuneStorage558.key
}

private[mica] object RuneStorage558 {
  val shift: RuneShift.RuneShift = RuneShift(558)
  final given key: ComponentKey[RuneStorage558] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes558"),
      classOf[RuneStorage558],
    )
}
