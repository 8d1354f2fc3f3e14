/*
 * Stores, as a registered world component, runes keyed by packed long positions plus four int maps
 * over the same positions. Reading may clear all five maps, then loads rune entries only when the
 * stored count equals the shift value; writing groups positions by rune and emits identifier
 * parts, split positions and the int maps' values per rune.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.util.Identifier
import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import Duck.*

private[mica] case class RuneStorage84(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage84
  contents.defaultReturnValue(EmptyRune)
  final override lazy given ComponentKey[Concrete] = RuneStorage84.key

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so data lacking it replaces the existing state instead of merging
    // into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    (c.method_71425("c", -1): @annotation.switch) match

      // Any other count, including the -1 default when the field is absent, loads nothing.
      case RuneStorage84.shift =>
        val data = (0L until RuneStorage84.shift).map: i =>
          val k = c.method_71425(s"k${i}", 0)
          val v = c.method_71424(s"v${i}", 0)
          val p = c.method_71428(s"p${v}", emptyRuneKey.toString)
          (i, k, v, p)

        data.foreach: (i, k, v, p) =>
          // A null parse result is skipped, so no rune is stored at that key.
          Option(Identifier.method_12829(p)).foreach: r =>
            contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by the rune stored at them
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // Runes are numbered in palette order, so the first rune writes p0, h0, d0 and x00 to x03.
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"84${i}", ns.method_12836())
      c.method_71469(s"p${i}", ns.method_12832())

      val (h, l) = v.map(unpackLong).unzip: @unchecked
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)

      // Values follow position order, so index j of each x array belongs to position j.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip: @unchecked
      val (x0, x1) = p1.unzip: @unchecked
      val (x2, x3) = p2.unzip: @unchecked
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

private[mica] object RuneStorage84:
  val shift: RuneShift.RuneShift = RuneShift(84)

  final lazy given key: ComponentKey[RuneStorage84] = ComponentRegistry
    .getOrCreate(Identifier.method_60655("mica", "runes84"), classOf[RuneStorage84])
