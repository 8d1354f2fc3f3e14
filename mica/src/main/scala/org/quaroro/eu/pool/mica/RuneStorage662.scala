/*
 * Keeps one world's map from packed long positions to runes, plus four int maps keyed by the same
 * positions, and exposes it as a component registered under "mica:runes662". readData may first
 * clear every map, then loads entries only when the count stored under "c" equals shift. Each
 * loaded entry's identifier string is parsed and looked up in the rune registry. writeData groups
 * positions by rune and writes, for each rune index, the rune's namespace and path, the positions
 * split by unpackLong, and the four heap values for each position.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import net.minecraft.class_2385
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

import RuneShift.RuneShift

private[mica] case class RuneStorage662(val world: World,
                                        val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        val heap0: Long2IntMap = new Long2IntOpenHashMap,
                                        val heap1: Long2IntMap = new Long2IntOpenHashMap,
                                        val heap2: Long2IntMap = new Long2IntOpenHashMap,
                                        val heap3: Long2IntMap = new Long2IntOpenHashMap)
  extends AbstractRuneStorage: 

  override type Concrete = RuneStorage662

  final override given ComponentKey[Concrete] = RuneStorage662.key

  // Lookups of unset positions yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // Clearing happens before anything is loaded, so a true flag replaces the old state, while a
    // false flag lets loaded entries merge into the existing maps.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear

    // Any other count, including the -1 fallback when "c" is absent, loads nothing.
    c.method_71425("c", -1) match
      case RuneStorage662.shift =>
        (0L until RuneStorage662.shift)
          .map: i =>
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          .foreach: (i, k, t, p) =>
            // A string that does not parse gives null, and that slot is skipped, leaving
            // contents(k) unchanged.
            val r = class_2960.method_12829(p)
            if r != null then
              contents(k) = summon[class_2385[Rune]].method_63535(r)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette
      .foreach: (k, v) =>
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469("662" + i, ns.method_12836)
        c.method_71469("p" + i, ns.method_12832)

        val (h, l) = v.map(unpackLong).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)

        // Values are gathered in the same order as v, so index j of every x array matches index j
        // of the h and d arrays.
        val (p1, p2) = v.map: x =>
            ((heap0.apply(x), heap1.apply(x)),
             (heap2.apply(x), heap3.apply(x)))
          .unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))

        // The index i ties together every key written for one rune.
        i += 1

private[mica] object RuneStorage662: 
  /**
   * This is both the count readData requires under "c" and the number of slots it reads.
   */
  val shift: RuneShift = 662

  given key: ComponentKey[RuneStorage662] = {
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes662"),
                                  classOf[RuneStorage662])
  }
