/*
 * Holds per-position runes for one world in a long-keyed map, plus four long-to-int maps keyed by
 * the same positions. readData may first clear every map, then loads numbered rune entries only
 * when the "c" value equals shift. writeData groups non-empty positions by rune and writes one
 * numbered block per rune: the rune identifier, the positions and the four heap values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage641(
                                                 world: World,
                                                 contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                                 heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                                 heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                                 heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                                 heap3: Long2IntMap = new Long2IntOpenHashMap(),
                                               ) extends AbstractRuneStorage:

  // Absent positions read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // All five maps are cleared together so contents and heaps start empty at the same time.
    if c.method_71433("m", true) then
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()

    // Matches by equality against the stable value shift; any other value loads nothing.
    c.method_71425("c", -1) match
      case RuneStorage641.shift =>
        for
          i <- 0L.until(RuneStorage641.shift)
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          // The palette key uses the number read from "v"+i, so several entries can share one "p"
          // string.
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        do
          val t = class_2960.method_12829(p)
          // A string that fails to parse yields null and that entry is skipped.
          Option(t).foreach: r =>
            this.contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by rune; empty runes are not written
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    for
      ((k, v), i) <- palette.view.zipWithIndex
    do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("641" + i.toString, ns.method_12836())
      c.method_71469("p" + i.toString, ns.method_12832())

      // Each position is split into two parts, giving parallel arrays h and d.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i.toString, h.toArray)
      c.method_71473("d" + i.toString, l.toArray)

      // Nested pairs are unzipped twice into four lists aligned with the position order.
      val (p1, p2) = v.map(x => heap0(x) -> heap1(x) -> (heap2(x) -> heap3(x))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // A null from a heap lookup is written as 0.
      c.method_71473("x" + i.toString + "0", x0.toArray.map(x => if x eq null then 0 else x.intValue))
      c.method_71473("x" + i.toString + "1", x1.toArray.map(x => if x eq null then 0 else x.intValue))
      c.method_71473("x" + i.toString + "2", x2.toArray.map(x => if x eq null then 0 else x.intValue))
      c.method_71473("x" + i.toString + "3", x3.toArray.map(x => if x eq null then 0 else x.intValue))

  override type Concrete = RuneStorage641
  override final given ComponentKey[Concrete] = RuneStorage641.key

end RuneStorage641

private[mica] object RuneStorage641:

  val shift: RuneShift.RuneShift = RuneShift(641)

  lazy given key: ComponentKey[RuneStorage641] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes641"), classOf[RuneStorage641])

end RuneStorage641
