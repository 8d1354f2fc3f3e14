/*
 * Persists a component that maps long keys to runes, alongside four long-to-int tables, registered
 * under the component key mica:runes232. readData can clear all five maps and then loads exactly
 * 232 indexed entries, but only when the stored "c" value equals the shift. writeData groups
 * positions by rune and writes one indexed block per rune, holding its identifier, its unpacked
 * positions and the four table values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

import RuneShift.RuneShift

private[mica] object RuneStorage232:
  val shift: RuneShift = 232

  given key: ComponentKey[RuneStorage232] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes232"), classOf[RuneStorage232])
end RuneStorage232

private[mica] case class RuneStorage232(override val world: World,
                                        override val contents: Long2ObjectMap[Rune] =
                                          Duck.mkMap(),
                                        override val heap0: Long2IntMap =
                                          Long2IntOpenHashMap(),
                                        override val heap1: Long2IntMap =
                                          Long2IntOpenHashMap(),
                                        override val heap2: Long2IntMap =
                                          Long2IntOpenHashMap(),
                                        override val heap3: Long2IntMap =
                                          Long2IntOpenHashMap())
  extends AbstractRuneStorage:

  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage232

  final override given ComponentKey[Concrete] = RuneStorage232.key

  override def readData(c: ReadView): Unit =
    // The "m" flag defaults to true, so an absent flag also clears every map before loading.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // With the default of -1, a missing or different "c" value loads nothing, so the maps stay
    // cleared or unchanged.
    c.method_71425("c", -1L) match
      case RuneStorage232.shift =>
        def readEntry(i: Long) =
          // Absent entries fall back to key 0. The "p" lookup uses v rather than i, so entry 3
          // with v 5 reads "p5".
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)

        // When two indices share a key, the later index overwrites the earlier one.
        for (_, k, _, p) <- (0L until RuneStorage232.shift).map(readEntry) do
          val t = class_2960.method_12829(p)

          // unparsable identifiers are skipped
          for r <- Option(t) do contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // each rune with the packed positions it occupies
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // i numbers the palette blocks in iteration order and is the suffix on every key in a block.
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("232" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Heap values follow the order of v, so index j in every array describes the same position.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)),
                                 (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap values are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
