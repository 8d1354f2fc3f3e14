/*
 * Keeps a map from packed long positions to runes, plus four int maps keyed by the same positions,
 * and moves them to and from saved component data. readData may clear everything first, then loads
 * entries only when the stored count matches the companion's shift. writeData groups positions by
 * rune and writes one indexed block per rune. The companion supplies that shift and the component
 * key this class exposes.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import scala.collection.convert.ImplicitConversions.*
import Rune.given
import RuneShift.given
import Duck.*
import it.unimi.dsi.fastutil.longs.Long2IntMap

private[mica] case class RuneStorage159(
    val world: World,
    val contents: Long2ObjectMap[Rune] = mkMap(),
    val heap0: Long2IntMap = new Long2IntOpenHashMap(),
    val heap1: Long2IntMap = new Long2IntOpenHashMap(),
    val heap2: Long2IntMap = new Long2IntOpenHashMap(),
    val heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:

  override type Concrete = RuneStorage159

  // Absent positions read as EmptyRune, which writeData drops, so absent and empty positions save
  // alike.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so data without it wipes all five maps; a stored false merges
    // into what is held.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // any other stored count is ignored
    c.method_71425("c", -1L) match
      // Loading then reads exactly shift entries, with indices 0 up to shift minus one.
      case RuneStorage159.shift => for {
        i <- 0L until RuneStorage159.shift
        k = c.method_71425("k" + i, 0L)
        v = c.method_71424("v" + i, 0)
        p = c.method_71428("p" + v, emptyRuneKey.toString)
      } do
        // The rune string is found through the entry's "v" index, and a null parse result stores
        // nothing.
        Option(Identifier.method_12829(p)).foreach(r =>
          contents(k) = byHavingRegistry[Rune].method_63535(r)
        )
      case _ => ()
  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)
    // i numbers rune blocks in palette iteration order; every key written for one rune shares it.
    var i = 0
    // Each derived sequence keeps the order of v, so element n of the "h", "d" and four "x" arrays
    // describes one position; heap misses write the map's default value.
    palette.foreach((k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("159" + i, ns.method_12836())
      c.method_71469("p"      + i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    )

  override final given ComponentKey[Concrete] = RuneStorage159.key

private[mica] object RuneStorage159:

  val shift: RuneShift.RuneShift = RuneShift(159)

  given key: ComponentKey[RuneStorage159] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes159"), classOf[RuneStorage159])
