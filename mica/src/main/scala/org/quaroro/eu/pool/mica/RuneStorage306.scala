/*
 * Keeps a per-world component that maps long position keys to runes, alongside four long-to-int
 * maps keyed the same way. Reading can first clear every map, then fills runes only when the
 * stored count equals the shift of 306. Writing groups positions by rune and stores each group
 * under an index suffix: the rune's id parts, the positions split by unpackLong, and the four map
 * values per position.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift

import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.{ ComponentKey, ComponentRegistry }

import it.unimi.dsi.fastutil.longs.{ Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap }

import net.minecraft.class_2960 as ResourceLocation
import net.minecraft.storage.{ ReadView, WriteView }

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage306 {
  val shift: RuneShift = 306
  /**
   * Registered under the id mica:runes306; the given lets instances find their key.
   */
  given key: ComponentKey[RuneStorage306] = ComponentRegistry.getOrCreate(ResourceLocation.method_60655("mica", "runes306"),
                                                                          classOf[RuneStorage306])
}

private[mica] case class RuneStorage306(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap
  ) extends AbstractRuneStorage:
  // Absent positions read as EmptyRune, which writeData then drops.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage306

  final override given ComponentKey[Concrete] = RuneStorage306.key
  
  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so a view without it clears all five maps.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Any other count, including the -1 default when absent, leaves the contents untouched.
    c.method_71425("c", -1) match
      case RuneStorage306.shift =>
        for
          i <- (0L until RuneStorage306.shift)
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
          // An id that does not parse yields None, and that entry is skipped.
          r <- Option(ResourceLocation.method_12829(p))
        do contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()
  
  override def writeData(c: WriteView): Unit =
    // Group positions by rune, leaving out the empty rune
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Each rune group gets the next index, which suffixes all of its keys.
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"306$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // A position missing from a map gets that map's default return value.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
