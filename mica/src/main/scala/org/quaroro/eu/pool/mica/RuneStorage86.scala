/*
 * Keeps a per-world map from long position keys to runes, alongside four long-to-int side maps,
 * and moves it to and from keyed save data. readData may clear every map first, then fills
 * contents only when the stored count equals shift. writeData groups positions by rune into a
 * palette and writes, for each rune, its id parts, the split position halves and four int columns
 * taken from the side maps at those positions.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage86(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Absent keys return EmptyRune instead of null, which is why writeData drops the EmptyRune
  // group.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage86

  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so saves without "m" replace the current data instead of merging
    // into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // A missing count reads as -1.
    val size = c.method_71425("c", -1)

    size match
      // Entries are read only when the count equals shift; any other count leaves the maps as they
      // are after the optional clear.
      case RuneStorage86.shift =>
        val y = (0L until RuneStorage86.shift)
          .map: i =>
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)

            val p = c.method_71428("p" + v, emptyRuneKey.toString())

            (i, k, v, p)

        y.foreach: (i, k, v, p) =>
          val t = class_2960.method_12829(p)
          // An id that fails to parse gives null, and that entry is skipped.
          Option(t).foreach: r =>
            contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Groups the stored positions by rune, leaving out the empty rune
    val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)

    // The palette index gives each rune's fields a shared suffix, so "p0" and "h0" describe the
    // same rune.
    var i = 0
    for ((k, v) <- palette) {
      val ns =
        registryFor[Rune](byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("86" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // All four side maps are read at the same positions in order, so each x column stays
      // index-aligned with h and d.
      val (p1, p2) = v
        .map: x =>
          (heap0(x), heap1(x)) -> (heap2(x), heap3(x))
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }

  override given ComponentKey[Concrete] = RuneStorage86.key
}
private[mica] object RuneStorage86 {
  val shift: RuneShift.RuneShift = RuneShift(86)

  given key: ComponentKey[RuneStorage86] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes86"),
    classOf[RuneStorage86]
  )
}
