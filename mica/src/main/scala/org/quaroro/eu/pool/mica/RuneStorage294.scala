/*
 * Holds a component that maps packed long positions to runes, plus four per-position int maps, and
 * moves them to and from saved data. Reading may clear everything first, then fills runes only
 * when the stored count "c" equals shift. Writing groups positions by rune into indexed palette
 * entries, each with its own position and heap arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.world.World

import Duck.given

import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import RuneShift.RuneShift

private[mica] case class RuneStorage294 (
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(), 
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage294
  import RuneStorage294.given
  override given ComponentKey[Concrete] = RuneStorage294.key
  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune) 
  override def readData(c: ReadView) = {
    // The flag defaults to true, so data without "m" also clears current state.
    if (c.method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }
    // Any other "c", including the missing-value -1, loads nothing.
    c.method_71425("c", -1) match {
      case RuneStorage294.shift =>
        // Entry i gives position "k"+i and palette index v, whose path "p"+v is parsed; a null
        // identifier skips that entry.
        for (
          i <- 0L until RuneStorage294.shift;
          k = c.method_71425("k" + i, 0L);
          v = c.method_71424("v" + i, 0);
          p = c.method_71428("p" + v, emptyRuneKey.toString());
          t = net.minecraft.util.Identifier.method_12829(p);
          r <- Option(t)
        ) contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ =>
    }
  }
  override def writeData(c: WriteView) = {
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap((k,v)=>v)((k,v)=>k).-(EmptyRune).zipWithIndex
    for (((k,v), i) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      // The key joins shift and the index, so entry 0 is "2940".
      c.method_71469(RuneStorage294.shift + "" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Each position yields four heap values, kept in the same order as its h and d entries.
      val (p1, p2) = v.map(key => (
        (heap0.apply(key), heap1.apply(key)), 
        (heap2.apply(key), heap3.apply(key))
      )).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null values are written as 0.
      c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
    }
  }
}
object RuneStorage294 {
  val shift: RuneShift = 294

  /**
   * Registered under namespace "mica" with path "runes294".
   */
  given key: ComponentKey[RuneStorage294] =
    ComponentRegistry.getOrCreate(
      net.minecraft.util.Identifier.method_60655("mica", "runes" + shift),
      classOf[RuneStorage294],
    )
}
