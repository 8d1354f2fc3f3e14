/*
 * Persists a per-world component that maps packed long positions to runes, plus four int side
 * tables keyed by the same positions. Reading may first clear every map, then loads indexed
 * position/rune pairs only when the stored count equals the companion's shift. Writing groups
 * positions by rune, leaves out EmptyRune, and writes each rune's id, unpacked positions and
 * side-table values under one shared index.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.`map AsScala`

private[mica] case class RuneStorage701
(world: World,
 contents: Long2ObjectMap[Rune] = Duck.mkMap(),
 heap0: Long2IntMap = new Long2IntOpenHashMap(),
 heap1: Long2IntMap = new Long2IntOpenHashMap(),
 heap2: Long2IntMap = new Long2IntOpenHashMap(),
 heap3: Long2IntMap = new Long2IntOpenHashMap())
  extends AbstractRuneStorage:
  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage701
  
  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so a read replaces all state unless the data holds false, in
    // which case loaded entries merge over the existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    (c.method_71425("c", -1): @annotation.switch) match
      case RuneStorage701.shift =>
        for
          // Reads 701 slots, numbered 0 through 700.
          i <- 0L until RuneStorage701.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          // Option drops a null parse result, so that slot is skipped.
          t <- Option(Identifier method_12829 p)
        do
          contents.update(k, byHavingRegistry[Rune].method_63535(t))
      case _ => ()
  override def writeData(c: WriteView): Unit =
    // each rune mapped to the packed positions it occupies
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Each rune gets the next index in the palette's iteration order, and all of its keys share
    // that index.
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("701" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = (v map (unpackLong(_))).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) =
        // Each position yields its four side-table values, which are then split into one array per
        // table.
        v.map(x => ((heap0.apply(x), heap1.apply(x)), (heap2.apply(x), heap3.apply(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i = i + 1
  
  final override given ComponentKey[Concrete] = RuneStorage701.key

private[mica] object RuneStorage701:
  val shift: RuneShift.RuneShift = 701
  final given key: ComponentKey[RuneStorage701] = 
    // Registered under the id mica:runes701.
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes701"), classOf[RuneStorage701])
