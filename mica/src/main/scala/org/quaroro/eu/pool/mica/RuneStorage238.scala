/*
 * A world-attached component that maps packed long positions to a Rune and keeps four long-to-int
 * side maps for the same positions. It is registered under a key whose id embeds shift 238.
 * readData may clear all five maps, then reads entries only when the stored count equals shift,
 * resolving each identifier through the Rune registry. writeData groups positions by rune, drops
 * EmptyRune, and writes each rune's identifier, its split positions and four parallel int arrays
 * taken from the side maps.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.registry.Registry
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import scala.collection.mutable
import scala.jdk.CollectionConverters.*

private[mica] case class RuneStorage238(
  world: World,
  contents:  Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap,
  heap1: it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap,
  heap2: it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap,
  heap3: it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap,
) extends
  AbstractRuneStorage:

  override type Concrete = RuneStorage238

  // Lookups of absent positions return EmptyRune instead of null, which is also why writeData
  // removes EmptyRune from its palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    if (c.method_71433("m", true))
      then
        contents.clear
        heap0.clear
        heap1.clear
        heap2.clear
        heap3.clear
    val n = c.method_71425("c", -1L)
    // only data written for this shift is accepted
    n match
      // Entries are read only when the stored value equals shift; any other value, including the
      // -1L fallback, falls to the no-op case.
      case RuneStorage238.shift =>
        for
          i <- (0L until RuneStorage238.shift)
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
          // Wrapping in Option skips an entry whose identifier yields null instead of storing it.
          t <- Option(Identifier.method_12829(p))
        do contents.asScala.update(k, summon[Registry[Rune]].method_63535(t))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, one palette entry per distinct rune
    val palette: Map[Rune, mutable.Iterable[java.lang.Long]] =
      // For example, {1→A, 2→A, 3→EmptyRune} becomes {A→[1, 2]}.
      contents.asScala.groupMap(_._2)(_._1) - EmptyRune

    // i is the palette index that suffixes every key written for one rune, following the Map's
    // iteration order.
    var i = 0
    for (k, v) <- palette
    do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"${RuneStorage238.shift}$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // Both halves keep v's order, so index j in h, d and the x arrays refers to the same
      // position.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) =
        v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // The suffix is a string append, so i=2 gives keys "x20" through "x23".
      c.method_71473(s"x$i" + 0, x0.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x$i" + 1, x1.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x$i" + 2, x2.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x$i" + 3, x3.toArray.map(x => x.asInstanceOf[Int]))
      i += 1

  final override given ComponentKey[Concrete] = RuneStorage238.key

private[mica] object RuneStorage238:
  /**
   * shift appears in the component id and is the only count that readData accepts.
   */
  val shift = RuneShift(238)

  given key: ComponentKey[RuneStorage238] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", s"runes$shift"),
    classOf[RuneStorage238])
