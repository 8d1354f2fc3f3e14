/*
 * Keeps, for one world, a map from packed long positions to runes plus four long-to-int side
 * tables, and saves and loads them. Reading can first clear all five maps, then reads exactly 343
 * position and palette-index pairs and looks up each palette identifier in the rune registry.
 * Writing groups positions by rune, drops the empty rune, and writes each rune's id, its positions
 * split into two int arrays, and the four table values for each position.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2960
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import RuneShift.RuneShift
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.class_11372
import net.minecraft.class_11368

private[mica] case class RuneStorage343(world: class_1937, 
      contents:Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
      heap0: Long2IntMap = Long2IntOpenHashMap(),
      heap1: Long2IntMap = Long2IntOpenHashMap(),
      heap2: Long2IntMap = Long2IntOpenHashMap(),
      heap3: Long2IntMap = Long2IntOpenHashMap(),
    ) extends AbstractRuneStorage {

  override type Concrete = RuneStorage343

  // Absent positions read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit = {
      // The "m" flag defaults to true, so data without it replaces the current state instead of
      // merging into it.
      if (c.method_71433("m", true)) {
        contents.clear()
        heap0.clear()
        heap1.clear()
        heap2.clear()
        heap3.clear()
      }
      // Only a count of 343 is handled; any other value, including the -1 used when "c" is absent,
      // reads nothing.
      c.method_71425("c", -1L) match {
        case RuneStorage343.shift =>
          (0L until RuneStorage343.shift).map(i => {
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            // The identifier is looked up by palette index v, not by i, so several positions can
            // share one entry; a missing entry falls back to the empty rune's key.
            val p = c.method_71428("p" + v, emptyRuneKey.toString())
            (i, k, v, p)
          })
          .foreach{
            // An unparsable identifier yields null, which Option turns into a skipped slot.
            case (i, k, v, p) => Option(class_2960.method_12829(p)).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
          }
        case _ => ()
      }
  }

  override def writeData(c: class_11372): Unit = {
      // Inverts contents into a map from rune to positions; e.g. {1→A, 2→A, 3→B} becomes {A→[1,2],
      // B→[3]}.
      val palette = contents.groupMap(p => p._2)(p => p._1) - EmptyRune
      var i = 0
      // one entry per rune: its id, packed positions and heap values
      palette.foreach{
        case (k, v) => {
          val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
          c.method_71469("343" + i, ns.method_12836());
          c.method_71469("p" + i, ns.method_12832())
          val (h, l) = v.map(p => unpackLong(p)).unzip
          c.method_71473("h" + i, h.toArray)
          c.method_71473("d" + i, l.toArray)
          // Positions missing from a heap get that map's default value, 0 unless changed.
          val (p1, p2) = v.map(p0 => ((heap0(p0), heap1(p0)), (heap2(p0), heap3(p0)))).unzip
          val (x01, x11) = p1.unzip
          val (x21, x31) = p2.unzip
          c.method_71473("x" + i + "0", x01.toArray.map(_.asInstanceOf[Int]))
          c.method_71473("x" + i + "1", x11.toArray.map(_.asInstanceOf[Int]))
          c.method_71473("x" + i + "2", x21.toArray.map(_.asInstanceOf[Int]))
          c.method_71473("x" + i + "3", x31.toArray.map(_.asInstanceOf[Int]))
          i += 1
        }
      }
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage343.key
}
private[mica] object RuneStorage343 {
  val shift: RuneShift = 343
  lazy given key: ComponentKey[RuneStorage343] = ComponentRegistry.getOrCreate[RuneStorage343](
    class_2960.method_60655("mica", "runes343"), classOf[RuneStorage343]
  )
}
