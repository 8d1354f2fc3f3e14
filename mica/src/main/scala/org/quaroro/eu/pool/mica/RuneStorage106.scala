/*
 * Keeps a per-world map from long positions to Rune values, along with four parallel long-to-int
 * tables, as a component registered under the "mica"/"runes106" id. writeData groups positions by
 * rune and leaves out EmptyRune. For each rune index it writes the identifier parts, the positions
 * split by unpackLong, and the four table values for each position. readData may clear all state
 * first, and loads entries only when the stored "c" value equals shift.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.util.Identifier
import scala.collection.convert.ImplicitConversions.*
import scala.language.implicitConversions
import it.unimi.dsi.fastutil.longs.*
import RuneShift.RuneShift
import Duck.mkMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView

private[mica] case class RuneStorage106 (
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Positions with no entry read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  import RuneStorage106.key

  override type Concrete = RuneStorage106

  final override given ComponentKey[Concrete] = key

  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so a view without "m" replaces all state instead of merging into
    // it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear();heap1.clear();heap2.clear();heap3.clear()
    }
    // This pattern compares the stored value with shift. Any other value, including the -1 default
    // when "c" is absent, loads nothing, even if the clear above already ran.
    c.method_71425("c", -1) match
    case RuneStorage106.shift => 
      for {
        (i, k, v, p) <- 
          for (i <- 0L until RuneStorage106.shift) yield
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString())
            (i, k, v, p)
      } do
        val t = Identifier.method_12829(p)
        // A null identifier is skipped by the Option, leaving that position unchanged.
        Option(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
    case _ => ()
  }

  override def writeData(c: WriteView): Unit = {
    // each rune maps to the positions that hold it
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Counts palette entries 0, 1, 2… in the map's iteration order; every key written for one rune
    // carries its number.
    var i = 0
    for (k, v) <- palette  do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("106" + i, ns.method_12836()) // String
      c.method_71469("p" + i, ns.method_12832()) // String
      
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray) // (int*)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = 
        // This i is a position from v and shadows the counter, so each position's heap values stay
        // in the same order as the h and d arrays.
        v.map { i =>
          ((heap0(i), heap1(i)), (heap2(i), heap3(i)))
        }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null heap values are written as 0.
      c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x.intValue()))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x.intValue()))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x.intValue()))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x.intValue()))
      i = i + 1
    end for
  }
}

private[mica] object RuneStorage106 {
  val shift: RuneShift = RuneShift(106)
  given key: ComponentKey[RuneStorage106]  = {
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes106"), classOf[RuneStorage106])
  }
}
