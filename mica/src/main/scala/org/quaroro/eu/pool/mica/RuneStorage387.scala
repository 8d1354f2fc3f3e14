/*
 * Keeps a World-bound map from packed long positions to runes, plus four int maps keyed by the
 * same positions, and saves and loads them as a component. writeData groups positions by rune and
 * writes one numbered block of arrays per rune. readData clears every map when its "m" flag reads
 * true, then loads entries only if the stored "c" value equals shift. The companion supplies the
 * component key that the given instance exposes.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{
  Long2IntMap,
  Long2IntOpenHashMap,
  Long2ObjectMap
}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.`map AsScala`

private[mica] case class RuneStorage387(
  override val world: World,
  override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage387
  override given ComponentKey[Concrete] = RuneStorage387.key

  import concurrent.duration.given

  // Missing keys read as EmptyRune, which is why writeData subtracts EmptyRune from the palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView) =
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any "c" other than shift, including the -1 default when absent, loads nothing, though the
    // clearing above has already run.
    c.method_71425("c", -1) match
      case RuneStorage387.shift =>
        for {
          i <- 0L until RuneStorage387.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        } {
          val t = Identifier.method_12829(p)
          // Option skips entries whose identifier parse yields null, leaving those keys unset.
          Option(t).foreach { r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        }
      case _ => ()

  override def writeData(c: WriteView) =
    // Positions grouped by rune, so each rune is written once with all its positions
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"387$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // Every array below is built from the same sequence v, so index j in each array describes
      // the same position.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) =
        // Positions absent from a heap map read as that map's default return value.
        v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      // Blocks are numbered 0, 1, 2 and so on in the palette's iteration order.
      i += 1

private[mica] object RuneStorage387:
  import RuneShift.RuneShift

  val shift: RuneShift = 387
  given key: ComponentKey[RuneStorage387] =
    ComponentRegistry.getOrCreate(
      Identifier.method_60655("mica", "runes387"),
      classOf
    )
