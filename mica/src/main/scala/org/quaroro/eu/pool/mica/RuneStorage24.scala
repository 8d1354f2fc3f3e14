/*
 * Holds, for a world, a map from long keys to runes plus four parallel long-to-int maps, and saves
 * and loads them through the game's write and read views. Writing groups keys by rune into a
 * palette, so each non-empty rune is stored once with its identifier, the split halves of its keys
 * and their four heap values. Reading may clear all five maps, then fills contents from indexed
 * entries.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions._

private[mica] case class RuneStorage24 (
  world: net.minecraft.world.World,
  contents: it.unimi.dsi.fastutil.longs.Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0: it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap(),
  heap1: it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap(),
  heap2: it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap(),
  heap3: it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap(),
) extends org.quaroro.eu.pool.mica.AbstractRuneStorage {
  override type Concrete = RuneStorage24

  // Keys that are not present then read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: net.minecraft.storage.ReadView): Unit = {
    // The "m" flag defaults to true, so an absent flag also resets all five maps before loading.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Only a stored count of 24 is handled; any other value, including the -1 default when "c" is
    // absent, reads nothing.
    c.method_71425("c", -1L) match {
    case RuneStorage24.shift =>
      for {
      i <- 0L until RuneStorage24.shift
      k = c.method_71425(s"k$i", 0L)
      v = c.method_71424(s"v$i", 0)
      p = c.method_71428(s"p$v", emptyRuneKey.toString)
      // Option drops a null parse result, so that index stores nothing.
      r <- Option(net.minecraft.class_2960.method_12829(p))
      } {
        contents(k) = byHavingRegistry(summon[HasRegistry[Rune]]).method_63535(r)
      }
    case _ => ()
    }
  }


  override def writeData(c: net.minecraft.storage.WriteView): Unit = {
    // Inverts contents into rune to keys, e.g. {1->A, 2->A, 3->B} gives A->[1,2], B->[3];
    // EmptyRune entries are removed and never saved.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry(summon[HasRegistry[Rune]])).method_10221(k)
      c.method_71469(s"24$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Heap values follow the same key order, so index j of each x array matches index j of h and
      // d.
      val (p1, p2) = v.map { x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x))) 
      }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      
      // missing entries (null) are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

  final override given org.ladysnake.cca.api.v3.component.ComponentKey[Concrete] = RuneStorage24.key

}

private[mica] object RuneStorage24 {
  val shift: RuneShift.RuneShift = RuneShift(24)
  /**
   * Gets or creates the key under the mica:runes24 identifier.
   */
  final given key: org.ladysnake.cca.api.v3.component.ComponentKey[RuneStorage24] = org.ladysnake.cca.api.v3.component.ComponentRegistry.getOrCreate(net.minecraft.class_2960.method_60655("mica", "runes24"), classOf[org.quaroro.eu.pool.mica.RuneStorage24])
  
}
