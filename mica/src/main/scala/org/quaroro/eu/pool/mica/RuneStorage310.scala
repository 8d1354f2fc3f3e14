/*
 * Keeps, for one world, a map from long positions to runes, plus four int maps (heap0 to heap3)
 * keyed by the same positions, as a component under the companion object's key. readData can clear
 * all five maps, then loads entries only when the stored "c" value matches shift. writeData groups
 * positions by rune and writes parallel arrays for each rune index.
 */
package org.quaroro.eu.pool.mica

import collection.convert.ImplicitConversions.`map AsScala`

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntOpenHashMap, Long2IntMap}
import net.minecraft.registry.MutableRegistry
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private [mica] case class RuneStorage310(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
  ) extends
  AbstractRuneStorage:

  override type Concrete = RuneStorage310

  final override given ComponentKey[Concrete] = RuneStorage310.key

  // Absent positions read back as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // The "m" flag defaults to true; when it is false, loaded entries are laid over the existing
    // ones instead of replacing them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Entries load only when "c" equals shift; otherwise the maps keep whatever the flag step
    // left.
    c.method_71425("c", -1L) match
      case RuneStorage310.shift =>
        for
          i <- 0L until RuneStorage310.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        do
          // An identifier that fails to parse to null skips that position instead of storing a
          // rune.
          Option(Identifier.method_12829(p)).foreach(r => contents(k) = summon[MutableRegistry[Rune]].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, without the empty rune
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = (registryFor[Rune].method_10221(k))
      c.method_71469("310" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // Each array for index i follows v's order, so a rune at two positions gets two-element h, d
      // and x arrays aligned element by element.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null heap values are written as 0.
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x))
      i += 1
    }

private [mica] object RuneStorage310:
  val shift: RuneShift.RuneShift = RuneShift(310)
  final given key: ComponentKey[RuneStorage310] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes310"), classOf[RuneStorage310])
