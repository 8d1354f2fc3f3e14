/*
 * Persists a per-world map from long positions to runes, plus four long-to-int side tables, as a
 * Cardinal Components component. readData may first wipe every map, then fills runes only when the
 * stored entry count equals the shift constant. writeData groups positions by rune, so each
 * non-empty rune is written once with its positions and side-table values in parallel arrays.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.*

import net.minecraft.world.*
import net.minecraft.storage.*
import net.minecraft.util.Identifier

import it.unimi.dsi.fastutil.longs.{
  Long2ObjectMap,
  Long2IntMap,
  Long2IntOpenHashMap
}

import scala.collection.convert.ImplicitConversions.*
import RuneShift.RuneShift

private[mica] case class RuneStorage664(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
  // Positions with no entry read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage664

  final override given ComponentKey[Concrete] = RuneStorage664.key

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so data without it replaces all state; only an explicit false
    // keeps the existing entries.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    end if
    // any other entry count is ignored
    c.method_71425("c", -1: Long) match
      case RuneStorage664.shift =>
        for
          i <- 0L until RuneStorage664.shift
          k = c.method_71425("k" + i, 0: Long)
          v = c.method_71424("v" + i, 0)
          // The name is looked up by the entry's value, so entries that share a value share one
          // identifier.
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        do
          // A name that does not parse gives null, and Option skips that entry.
          for r <- Option(Identifier.method_12829(p)) do
            contents(k) = byHavingRegistry[Rune].method_63535(r)
        end for
      case _ => ()
  end readData

  override def writeData(c: WriteView): Unit =
    // each non-empty rune with the positions that hold it
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("664" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // unpackLong splits each position into two parts, written as parallel arrays under "h" and
      // "d".
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Every array follows the same position order, so index j in each refers to the same
      // position.
      val (p1, p2) = v.map(x => (heap0(x) -> heap1(x), heap2(x) -> heap3(x))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x))
      i += 1
    end for
  end writeData
end RuneStorage664

private[mica] object RuneStorage664:
  val shift: RuneShift = 664

  given key: ComponentKey[RuneStorage664] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes664"), classOf[RuneStorage664])
end RuneStorage664
