/*
 * Keeps a map from packed long positions to runes, plus four per-position int tables, and moves it
 * to and from a storage view. Saving groups positions by rune and writes each group under keys
 * sharing an index suffix. Loading clears the maps unless flag "m" is stored false, then reads 225
 * indexed entries only when "c" matches.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import org.ladysnake.cca.api.v3.component.{*, given}
import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage225(world: net.minecraft.world.World,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = Long2IntOpenHashMap()) extends AbstractRuneStorage:
  // Positions that were never set read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage225

  override def readData(c: net.minecraft.storage.ReadView): scala.Unit =
    // A missing "m" flag counts as true, so the maps are cleared unless the view stores false.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // With no "c" stored, the default -1 falls to the last case and nothing is loaded.
    c.method_71425("c", -1L) match
      case RuneStorage225.shift =>
        val entries = for i <- 0L until RuneStorage225.shift yield
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          // The id key is indexed by the value read under "v", not by i; a missing id falls back
          // to the empty rune's key.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        for (i, k, v, p) <- entries do
          // Option skips ids that come back null, which leaves that position unchanged.
          Option(net.minecraft.class_2960.method_12829(p)).foreach(r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: net.minecraft.storage.WriteView): scala.Unit =
    // Palette: each non-empty rune with the positions holding it
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Gives each rune's keys a shared suffix; the third rune, for example, writes "p2", "h2" and
    // "x20".
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("225" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // unpackLong splits each position into two halves, stored as parallel arrays.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Table values follow the same position order, so index j in every array describes one
      // position.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  override given ComponentKey[Concrete] = RuneStorage225.key

private[mica] object RuneStorage225:
  /**
   * Number of entries readData expects, compared against the stored "c" value.
   */
  val shift: RuneShift = 225

  given key: ComponentKey[RuneStorage225] =
    ComponentRegistry.getOrCreate(net.minecraft.class_2960.method_60655("mica", "runes225"), classOf[RuneStorage225])
