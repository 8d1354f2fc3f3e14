/*
 * Holds rune entries keyed by long positions for a World, alongside four long-to-int maps, as a
 * component registered under mica:runes220. readData may clear all five maps, then fills contents
 * from numbered keys when the "c" value matches shift. writeData groups positions by rune and
 * writes, per group, the rune identifier parts, unpacked positions and the four heap values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*

import org.ladysnake.cca.api.v3.component.*

import net.minecraft.world.*

import RuneShift.*

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage220
    ( world: World
    , contents: Long2ObjectMap[Rune] = Duck.mkMap()
    , heap0: Long2IntMap = new Long2IntOpenHashMap()
    , heap1: Long2IntMap = new Long2IntOpenHashMap()
    , heap2: Long2IntMap = new Long2IntOpenHashMap()
    , heap3: Long2IntMap = new Long2IntOpenHashMap()
    ) extends AbstractRuneStorage:
  // Missing keys read as EmptyRune instead of null; writeData removes that group, so such entries
  // are never written.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage220

  override def readData(c: net.minecraft.storage.ReadView): Unit =
    // The five maps are cleared only when this call returns true; otherwise read entries merge
    // over existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Entries are read only when the "c" value equals shift; any other value leaves contents
    // unchanged.
    c.method_71425("c", -1L) match
      case RuneStorage220.shift =>
        for
          i <- 0L until RuneStorage220.shift
          k = c.method_71425("k"+i, 0)
          v = c.method_71424("v"+i, 0)
          p = c.method_71428("p"+v, emptyRuneKey.toString)
          // Option skips an entry whose identifier call returns null.
          r <- Option( net.minecraft.util.Identifier.method_12829(p) )
        do
          contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()
  override def writeData(c: net.minecraft.storage.WriteView): Unit =
    // For example, contents {1->A, 2->A, 3->B} becomes palette {A->[1,2], B->[3]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // per palette entry i: rune namespace and path, unpacked positions and heap values
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469( "220"+i, ns.method_12836() )
      c.method_71469("p"+i, ns.method_12832() )
      val (h, l) = v.map( unpackLong ).unzip
      c.method_71473("h"+i, h.toArray)
      c.method_71473("d"+i, l.toArray)
      // Positions absent from a heap give that map's default, 0 for a fresh open hash map.
      val (p1, p2) = v.map( x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) ).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      
      // The counter gives every key of one palette group the same index suffix.
      i += 1

  final override given ComponentKey[Concrete] = RuneStorage220.key

private[mica] object RuneStorage220:
  val shift: RuneShift = 220
  /**
   * Being lazy, the key is created on first use.
   */
  final lazy given key: ComponentKey[RuneStorage220] = ComponentRegistry.getOrCreate(net.minecraft.util.Identifier.method_60655("mica","runes220"), classOf[RuneStorage220])
