/*
 * Keeps a per-world map from long keys to Rune values, plus four long-to-int side tables, as a
 * component that reads and writes itself through the given data objects. readData may clear all
 * five maps. It then loads entries only when the value read under "c" equals the shift constant,
 * resolving each stored id string through the rune registry. writeData groups keys by rune and
 * skips EmptyRune. For each remaining rune it writes one numbered block holding the rune's id
 * parts, its split keys and the four side-table values for each key.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage614(
  world: net.minecraft.class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: it.unimi.dsi.fastutil.longs.Long2IntMap = it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap(),
  heap1: it.unimi.dsi.fastutil.longs.Long2IntMap = it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap(),
  heap2: it.unimi.dsi.fastutil.longs.Long2IntMap = it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap(),
  heap3: it.unimi.dsi.fastutil.longs.Long2IntMap = it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Absent keys read back as EmptyRune instead of null, so lookups need no null check.
  contents defaultReturnValue EmptyRune

  override type Concrete = RuneStorage614
  override final lazy given ComponentKey[Concrete] = RuneStorage614.key

  override def readData(c: class_11368): Unit = {
    // All five maps are cleared together, so no side-table entry is left without its rune.
    if c.method_71433("m", true) then {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }
    (c.method_71425("c", -1L): @annotation.switch) match
      // Entries load only on a match; any other value, including the -1 fallback, leaves the maps
      // untouched.
      case RuneStorage614.shift =>
        for {
          i <- 0L until RuneStorage614.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          // An id string that fails to parse gives null, which Option turns into a skipped entry.
          r <- Option(class_2960 method_12829 p)
        } contents(k) = byHavingRegistry(using summon[HasRegistry[Rune]]) method_63535 r
      case _ => ()
  }

  override def writeData(c: class_11372): Unit = {
    // Entries holding EmptyRune are dropped, so empty slots produce no output.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    locally[Unit] {
      var count = 0
      for (k, v) <- palette do {
        val ns = registryFor(using byHavingRegistry(using summon[HasRegistry[Rune]])).method_10221(k)
        c.method_71469("614" + count, ns.method_12836)
        c.method_71469("p" + count, ns.method_12832)
        // Each key is split by unpackLong into a pair, and the halves are written in the same
        // order as the keys.
        val (h, l) = (v map (unpackLong(_))).unzip
        c.method_71473("h" + count, h.toArray)
        c.method_71473("d" + count, l.toArray)
        // A key with no heap entry yields that map's default return value.
        val (p1, p2) = (v map { x =>
          ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
        }).unzip;
        {
          val (x01, x11) = p1.unzip;
          {
            val (x21, x31) = p2.unzip
            c.method_71473("x" + count + "0", x01.toArray map (x => if (x == null) 0 else x))
            c.method_71473("x" + count + "1", x11.toArray map (x => if (x == null) 0 else x))
            c.method_71473("x" + count + "2", x21.toArray map (x => if (x == null) 0 else x))
            c.method_71473("x" + count + "3", x31.toArray map (x => if (x == null) 0 else x))
          }
        }
        // Blocks are numbered from 0 in whatever order the grouped map iterates.
        count += 1
      }
    }
  }
}

private[mica] object RuneStorage614 {
  /**
   * This one value is both the tag compared against "c" and the loop bound in readData.
   */
  val shift: RuneShift.RuneShift = RuneShift(614)

  final lazy given key: ComponentKey[RuneStorage614] = ComponentRegistry getOrCreate (class_2960 method_60655 ("mica", "runes614"), classOf[RuneStorage614])
}
