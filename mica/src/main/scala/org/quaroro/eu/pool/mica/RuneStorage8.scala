/*
 * Keeps a per-world map from long positions to runes, alongside four long-to-int maps, and
 * persists them as a component registered under "mica"/"runes8". readData may first clear all five
 * maps, then loads entries only when the stored count matches shift. writeData groups positions by
 * rune and writes each group under an index suffix, with the split positions and their four heap
 * values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.{
  ComponentKey, ComponentRegistry
}

import net.minecraft.class_2960
import net.minecraft.storage.{
  ReadView, WriteView
}
import net.minecraft.world.World

import it.unimi.dsi.fastutil.longs.{
  Long2IntMap, Long2IntOpenHashMap
}
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

private[mica] case class RuneStorage8(
  val world    : World,
  val contents : Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  val heap0    : Long2IntMap = new Long2IntOpenHashMap(),
  val heap1    : Long2IntMap = new Long2IntOpenHashMap(),
  val heap2    : Long2IntMap = new Long2IntOpenHashMap(),
  val heap3    : Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage8

  override def readData(c: ReadView): Unit =
    // All five maps are cleared together, so contents and heaps stay in step; otherwise loaded
    // entries merge into existing data.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    val count = c.method_71425("c", -1L)

    count match
      // Any other count, including the -1 default, loads nothing.
      case RuneStorage8.shift =>
        // Each index i yields key k, value v, and a path looked up under "p" + v, defaulting to
        // emptyRuneKey's string.
        val cols =
          for i <- 0L until RuneStorage8.shift
          yield
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v,
              emptyRuneKey.toString())
            (i, k, v, p)
        cols foreach {
          case (i, k, v, p) =>
            val t = class_2960.method_12829(p)
            // A null parse result is skipped rather than stored.
            Option(t) foreach { r =>
              contents(k) = byHavingRegistry.method_63535(r)
            }
        }
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Group positions by rune, leaving out the empty rune
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // Keys for one rune share a suffix; the second group writes "81", "p1", "h1", "d1" and so on.
    var i = 0
    palette foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry) method_10221 k

      c.method_71469("8" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // Missing positions give fastutil's default return value, 0 unless changed.
      val (p1, p2) = v.map { x =>
        ((heap0(x), heap1(x)),
         (heap2(x), heap3(x)))
      }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }

  final override lazy given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage8.key

private[mica] object RuneStorage8:
  val shift: RuneShift.RuneShift = RuneShift(8)

  /**
   * Lazy, so registration happens on first use.
   */
  final lazy given key: ComponentKey[RuneStorage8] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes8"), classOf[RuneStorage8])
