/*
 * Keeps a per-world map from packed long positions to runes, plus four int maps keyed by the same
 * positions, and moves them through read and write views. Reading can clear all five maps, then
 * fills contents only when the stored marker matches shift. Writing groups positions by rune and
 * stores each group under an index suffix. The companion object supplies shift and the component
 * key.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.util.Identifier
import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs._

import scala.collection.convert.ImplicitConversions.*
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.ladysnake.cca.api.v3.component.ComponentKey

private[mica] case class RuneStorage485(world: World,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = Long2IntOpenHashMap()
                                       ) extends AbstractRuneStorage:
  override type Concrete = RuneStorage485
  // Lookups of positions with no entry return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // A missing flag counts as true, so a clear is the default; with false, read entries are
    // merged into the existing maps.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // A missing marker reads as -1, so nothing is loaded unless the stored value matches shift.
    c.method_71425("c", -1L) match
      case RuneStorage485.shift =>
        (0L until RuneStorage485.shift).map: i =>
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          // The rune id is found through the v value, so several positions can share one id entry.
          // A missing id falls back to the empty rune's key.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        .foreach: (i, k, v, p) =>
          val t = Identifier.method_12829(p)
          // A null parse result becomes None, so that entry is skipped.
          Option(t)
            .foreach: r =>
              contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, without the empty rune
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // Counts palette entries so that each rune's keys get their own suffix, e.g. a second rune
    // writes "p1", "h1" and "x10" to "x13".
    var i = 0
    palette.foreach: (k, v) =>
      val ns = byHavingRegistry[Rune].registryFor.method_10221(k)
      c.method_71469("485"+ i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Each position is split by unpackLong into two parts, stored as parallel arrays in the same
      // order as v.
      val (h, l) = v.map(_.unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // The four int values for each position follow the same order as the position arrays, so
      // index j matches across all six arrays.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i = i + 1

  override final lazy given ComponentKey[Concrete] = RuneStorage485.key
end RuneStorage485

private[mica] object RuneStorage485:
  val shift: RuneShift.RuneShift = RuneShift(485)
  /**
   * Registers or reuses the component key "mica:runes485" for this storage class.
   */
  given key: ComponentKey[RuneStorage485] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes485"), classOf[RuneStorage485])
end RuneStorage485
