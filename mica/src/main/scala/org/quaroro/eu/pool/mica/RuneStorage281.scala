/*
 * Keeps a world's runes, keyed by packed long positions, together with four int maps keyed the
 * same way, as a saved component. readData can clear all five maps and then loads runes from
 * indexed entries, but only when a stored marker equals shift. writeData groups positions by rune
 * and writes, per group, the rune's id parts, the unpacked positions and the four int values under
 * one shared index.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.given
import net.minecraft.{
  class_11368,
  class_11372,
  class_1937,
  class_2960,
}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntOpenHashMap, Long2IntMap}

private[mica] case class RuneStorage281(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // An absent position reads as EmptyRune instead of null, and writeData leaves out the EmptyRune
  // group.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage281

  override def readData(c: class_11368): Unit = {
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // A missing "c" reads as -1, so nothing is loaded; the maps stay as they were, or empty if "m"
    // was true.
    c.method_71425("c", -1L) match {
      case RuneStorage281.shift =>
        for {
          i <- 0L until RuneStorage281.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString())
        } Option(class_2960.method_12829(p)).foreach(t => contents.update(k, byHavingRegistry[Rune].method_63535(t)))
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // positions grouped by the rune stored at them
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"281$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Within a group, all six arrays follow the order of v, so index j in each array describes
      // the same position.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Inside this lambda, i is the position key, which shadows the group counter.
      val (p1, p2) = v.map(i => ((heap0(i), heap1(i)), (heap2(i), heap3(i)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x))
      i += 1
    }
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage281.key
end RuneStorage281

private[mica] object RuneStorage281:
  val shift: RuneShift = 281

  final lazy given key: ComponentKey[RuneStorage281] = 
    // Because the key is lazy, it is fetched or created on first use.
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes281"), classOf[RuneStorage281])
end RuneStorage281
