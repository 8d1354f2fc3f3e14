/*
 * Keeps a per-world component that maps packed long positions to runes, with four integer maps
 * keyed by the same positions. The companion registers its component key as "mica"/"runes447".
 * readData may clear every map, then loads runes only when the stored "c" value equals the shift
 * of 447, while writeData writes one entry per rune: its identifier, the unpacked positions of its
 * cells and their four heap values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey

import scala.collection.convert.ImplicitConversions.`map AsScala`

import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView

private[mica] object RuneStorage447 {
  val shift: RuneShift.RuneShift = 447

  final given key: ComponentKey[RuneStorage447] = {
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes447"), classOf[RuneStorage447])
  }
}

private[mica] case class RuneStorage447(world: World, contents: Long2ObjectMap[Rune] = Duck.mkMap(), heap0: Long2IntMap = new Long2IntOpenHashMap(), heap1: Long2IntMap = new Long2IntOpenHashMap(), heap2: Long2IntMap = new Long2IntOpenHashMap(), heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage {

  override type Concrete = RuneStorage447
  final override given ComponentKey[Concrete] = RuneStorage447.key

  // Absent positions read as EmptyRune instead of null, and EmptyRune is also the rune writeData
  // leaves out.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so input without it replaces all state; a false flag keeps
    // existing entries and overwrites only the positions loaded.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    c.method_71425("c", -1.toLong) match {
      case RuneStorage447.shift => for {
        i <- 0L until RuneStorage447.shift
        k = c.method_71425("k" + i.toString, 0.toLong)
        v = c.method_71424("v" + i.toString, 0)
        // A missing name falls back to the empty rune's key, and a string that does not parse
        // yields null, which Option.apply turns into a skipped cell.
        p = c.method_71428("p" + v.toString, emptyRuneKey.toString)
      } {
        val t = class_2960.method_12829(p)
        Option.apply(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
      }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // one palette entry per rune, holding the packed positions and heap values of its cells
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Palette indices follow the grouped map's iteration order, so they only link keys written in
    // the same call.
    var i = 0
    palette.foreach {
      case (k, v) =>
      val ns = registryFor[Rune](byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("447" + i.toString, ns.method_12836())
      c.method_71469("p" + i.toString, ns.method_12832())
      val (h,l) = v.map(unpackLong).unzip
      c.method_71473("h" + i.toString, h.toArray)
      c.method_71473("d" + i.toString, l.toArray)
      // Positions missing from a heap map read as fastutil's default 0, so a cell with only heap0
      // set to 5 writes 5, 0, 0, 0.
      val (p1,p2) = v.map(p => ((heap0(p), heap1(p)), (heap2(p), heap3(p)))).unzip
      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip
      c.method_71473("x" + i.toString + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i.toString + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i.toString + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i.toString + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
}
