/*
 * Stores a per-world map from long keys to runes, plus four long-to-int side maps, and moves them
 * to and from the data views passed to readData and writeData. readData may clear everything, then
 * loads entries only when the stored count equals shift. writeData groups keys by rune and writes
 * each rune's identifier with its keys and side-map values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2385
import net.minecraft.class_2960

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs._

import scala.collection.convert.ImplicitConversions._

import RuneShift.RuneShift

private[mica] case class RuneStorage422(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
    ) extends AbstractRuneStorage:

  // Missing keys read as EmptyRune rather than null, so writeData can drop every empty slot by
  // removing that single group.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage422
  override final given ComponentKey[Concrete] = RuneStorage422.key

  override def readData(c: class_11368): Unit =
    // When the "m" flag is set, or absent since its default is true, all five maps are emptied
    // first, so the read replaces rather than merges.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    val count = c.method_71425("c", -1)

    count match
      // Only a count equal to shift (422) loads entries; any other value, including the -1
      // default, leaves the maps untouched.
      case RuneStorage422.shift =>
        for
          (i, k, v, p) <- (0L until RuneStorage422.shift).map: i =>
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          // An identifier that fails to parse yields None, and that slot is skipped.
          t <- Option(class_2960.method_12829(p))
        do
          contents(k) = summon[class_2385[Rune]].method_63535(t)
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Example: keys 1 and 2 holding the same rune become one entry mapping that rune to both keys.
    val palette = (contents.groupMap(_._2)(_._1) - EmptyRune)
    var i = 0
    // one palette entry per rune: namespace, path, unpacked positions and heap values
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"422$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // The four side-map values go into four arrays in the same order as h and l, so index j in
      // every array refers to the same key.
      val (p1, p2) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

private[mica] object RuneStorage422 {

  val shift: RuneShift = 422

  final given key: ComponentKey[RuneStorage422] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes422"),
    classOf[RuneStorage422],
  )

}
