/*
 * Keeps a map from long positions to runes, plus four int tables keyed by the same positions, and
 * saves it as a component reached through RuneStorage150.key. writeData groups positions by rune
 * and writes one numbered block per distinct rune. readData loads only when the stored "c" value
 * equals shift; it then reads 150 k/v/p entries and resolves each p through the rune registry.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import RuneShift.*

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage150(world: World,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap())
    extends AbstractRuneStorage:
  override type Concrete = RuneStorage150
  // Lookups of positions not in contents return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: ReadView): Unit =
    // When method_71433 gives true for "m" (the default is true), every map is emptied first, so
    // the loaded entries replace the old ones rather than merge with them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Only a "c" value equal to shift (150) loads anything; the -1 default and any other value
    // leave the maps as they are.
    c.method_71425("c", -1) match
    case RuneStorage150.shift =>
      (0L until RuneStorage150.shift).map: i =>
        val k = c.method_71425("k" + i, 0)
        val v = c.method_71424("v" + i, 0)
        val p = c.method_71428("p" + v, emptyRuneKey.toString)
        (i, k, v, p)
      .foreach: (i, k, v, p) =>
        // An entry whose p text gives a null identifier is skipped.
        Option(class_2960.method_12829(p)).foreach: r =>
          contents(k) = byHavingRegistry[Rune].method_63535(r)
    case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by the rune stored there, without the empty rune
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Blocks are numbered from 0, one per distinct rune, so two runes give blocks 0 and 1, in the
    // palette's iteration order.
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("150" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // unpackLong splits each position into two ints, stored as parallel h and d arrays.
      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // The four heap values of each position go into four arrays that line up index for index
      // with h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null values are written as 0.
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1

  override given ComponentKey[Concrete] = RuneStorage150.key

private[mica] object RuneStorage150:
  /**
   * readData loads only when the stored "c" value equals this.
   */
  val shift: RuneShift = 150
  given key: ComponentKey[RuneStorage150] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes150"), classOf[RuneStorage150])
