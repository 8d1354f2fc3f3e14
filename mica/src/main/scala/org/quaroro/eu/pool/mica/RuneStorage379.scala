/*
 * Keeps a per-world map from packed long positions to runes, plus four position-keyed int maps,
 * and moves them to and from saved data. writeData groups positions by rune, skips EmptyRune and
 * writes one indexed block per rune: its identifier parts, the unpacked positions and the four int
 * values at each position. readData may clear every map, then fills contents only when the stored
 * "c" value matches the companion's shift, resolving each stored identifier through the rune
 * registry.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}
import net.minecraft.world.World
import net.minecraft.util.Identifier
import net.minecraft.storage.{ReadView, WriteView}
import scala.collection.convert.ImplicitConversions.*

/**
  * Attaching to a world, stores the runes placed in it.
  * */
private[mica] case class RuneStorage379(
  world : World, 
  contents : Long2ObjectMap[Rune] = Duck.mkMap(), 
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage379
  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c : ReadView) : Unit = 
    // The "m" flag defaults to true, so data without it replaces the current state instead of
    // merging into it.
    if c.method_71433("m", true) then 
      contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    // A missing "c" reads as -1, and any value other than shift leaves the maps untouched.
    c.method_71425("c", -1L) match
      case RuneStorage379.shift => 
        for
          i <- 0L until RuneStorage379.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          // If parsing the identifier yields null, Option drops that entry instead of storing it.
          r <- Option(Identifier.method_12829(p))
        do 
          contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()
  override def writeData(c : WriteView) : Unit = 
    // Inverts contents into rune to positions; for example 5->A, 9->A, 7->B gives A->(5,9),
    // B->(7).
    val palette = (contents.groupMap(_._2)(_._1) - EmptyRune)
    var i = 0
    palette.foreach:
      case (k, v) => 
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k) // namespaced name for rune
        c.method_71469("379" + i, ns.method_12836) // namespace string of the rune
        c.method_71469("p" + i, ns.method_12832) // path string of the rune
        val (h, l) = v.map(unpackLong(_)).unzip // unpack the positions and store them in two arrays
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        val (p1, p2) = v.map: pos =>
          ((heap0(pos), heap1(pos)), (heap2(pos), heap3(pos)))
        .unzip 
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // missing heap entries are stored as 0
        c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
        // Blocks are numbered from 0 to the palette size minus one, in the map's iteration order.
        i += 1
  override final given ComponentKey[Concrete] = RuneStorage379.key
end RuneStorage379
private[mica] object RuneStorage379:
  val shift : RuneShift.RuneShift = RuneShift(379)

  /**
   * Looked up or created under mica:runes379 when the companion initialises.
   */
  given key : ComponentKey[RuneStorage379] = ComponentRegistry.getOrCreate[RuneStorage379](Identifier.method_60655("mica", "runes379"), classOf[RuneStorage379])
end RuneStorage379
