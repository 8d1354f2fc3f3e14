/*
 * Holds a per-world component that maps packed long positions to runes, with four int side tables
 * keyed the same way, and copies them to and from a keyed data store. readData can wipe all five
 * maps, then fills runes from indexed entries only when the stored count "c" equals 463. writeData
 * groups positions by rune and writes each group as parallel arrays under index-suffixed keys.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.given

import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import Duck.{*, given}
import RuneShift.RuneShift

private[mica] case class RuneStorage463(world: class_1937, contents: Long2ObjectMap[Rune] = mkMap(), heap0: Long2IntMap = new Long2IntOpenHashMap(), heap1: Long2IntMap = new Long2IntOpenHashMap(), heap2: Long2IntMap = new Long2IntOpenHashMap(), heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage:
  // Positions that were never set read back as EmptyRune, and writeData drops that rune from its
  // groups.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage463

  override def readData(c: class_11368): Unit =
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // A missing "c" falls back to -1, so nothing is read, though the maps may already have been
    // cleared.
    c.method_71425("c", -1l) match
      case RuneStorage463.shift =>
        for
          i <- 0l until RuneStorage463.shift
          k = c.method_71425(s"k$i", 0l)
          v = c.method_71424(s"v$i", 0)
          // The name is looked up by the stored index v, so several keys can share one name; a
          // missing name falls back to the empty rune's key.
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do Option(class_2960 method_12829 p) foreach { r => contents(k) = byHavingRegistry[Rune].method_63535(r) }
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Counts groups so each one's keys get a distinct suffix, for example "h0" and then "h1".
    var i = 0
    palette foreach ((k,v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("463" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = (v map unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = (v map (x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))).unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      c.method_71473("x" + i + "0", x01.toArray map (_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x11.toArray map (_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x21.toArray map (_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x31.toArray map (_.asInstanceOf[Int]))
      i += 1)

  final override given ComponentKey[Concrete] = RuneStorage463.key

private[mica] object RuneStorage463:
  val shift: RuneShift = 463
  final given key: ComponentKey[RuneStorage463] =
    // Registers the component under the mica:runes463 id with this class.
    ComponentRegistry getOrCreate (class_2960 method_60655 ("mica","runes463"), classOf[RuneStorage463])
