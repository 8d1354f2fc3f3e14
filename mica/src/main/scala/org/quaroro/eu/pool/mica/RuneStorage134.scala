/*
 * Holds runes keyed by long values, plus four long-to-int maps, and moves them to and from saved
 * data. readData may clear everything, then loads key and rune pairs only when the stored c
 * matches shift. writeData groups keys by rune and writes, under each group's index, the rune's
 * id, the split keys and their heap values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import Duck.mkMap

import scala.language.unsafeNulls
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage134
  ( world: World
  , contents: Long2ObjectMap[Rune] = mkMap()
  , heap0: Long2IntMap = new Long2IntOpenHashMap()
  , heap1: Long2IntMap = new Long2IntOpenHashMap()
  , heap2: Long2IntMap = new Long2IntOpenHashMap()
  , heap3: Long2IntMap = new Long2IntOpenHashMap()
  ) extends AbstractRuneStorage:
  override type Concrete = RuneStorage134
  // Absent keys read as EmptyRune rather than null, and writeData drops that rune.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so saved data without it replaces the maps instead of merging
    // into them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    c.method_71425("c", -1L) match
      // Only a stored c equal to shift loads anything; any other value leaves the maps as they
      // are.
      case RuneStorage134.shift =>
        for
          i <- 0L until RuneStorage134.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          // The rune id is found through the entry's value, so keys that share a value get the
          // same rune.
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          r <- Option(Identifier.method_12829(p))
        do contents.update(k, byHavingRegistry.method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // For example, {1→A, 2→A, 3→EmptyRune} becomes {A→[1, 2]}, and i follows this map's iteration
    // order.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469("134" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // heap values come back boxed; a missing one counts as 0
      c.method_71473("x" + i + 0, x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 1, x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 2, x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 3, x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  /**
   * Every instance shares the companion's registered key.
   */
  final override lazy given ComponentKey[Concrete] = RuneStorage134.key
end RuneStorage134

private[mica] object RuneStorage134:
  val shift: RuneShift.RuneShift = RuneShift(134)

  final lazy given key: ComponentKey[RuneStorage134] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes134"), classOf[RuneStorage134])
end RuneStorage134
