/*
 * Persists a world component that maps long keys to Rune values, alongside four long-to-int maps.
 * readData may clear all five maps, then fills contents from 320 indexed key and identifier
 * entries, but only when the stored "c" value equals shift. writeData groups keys by their rune
 * into a palette and writes, for each entry, the identifier parts, the split keys and the four
 * heap values. The companion registers the component key that the given instance exposes.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage320(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage320

  // Absent keys read as EmptyRune rather than null, which is why writeData drops EmptyRune from
  // its palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so a view without "m" still clears all five maps before reading.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Reading runs only when "c" equals shift: a stored 320 reads tuples for i from 0 to 319,
    // while any other value, including the default -1, reads nothing.
    c.method_71425("c", -1L) match
      case RuneStorage320.shift =>
        (0L until RuneStorage320.shift).map(readTuple(c)).foreach(readRune)
      case _ => ()

  private def readTuple(c: ReadView)(i: Long) =
    val k = c.method_71425(s"k$i", 0L)
    val v = c.method_71424(s"v$i", 0)
    val p = c.method_71428(s"p$v", emptyRuneKey.toString)
    (i, k, v, p)

  private def readRune(t: (Long, Long, Int, String)): Unit = t match
    case (_, k, _, p) =>
      // An identifier that method_12829 cannot parse gives null, and that key is skipped.
      Option(class_2960.method_12829(p)).foreach(r => contents.update(k, byHavingRegistry.method_63535(r)))

  override def writeData(c: WriteView): Unit =
    // Each non-empty rune maps to every key holding it, and i numbers these palette entries in
    // iteration order.
    val palette = contents.groupMap { case (k, v) => v } { case (k, v) => k }.-(EmptyRune)
    var i = 0
    for ((k, v) <- palette) {
      val ns      = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469(s"320$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      // unpackLong splits each key into two parallel arrays, which are written as h and d.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // The heap values are gathered in the same key order, so the four x arrays line up index by
      // index with h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x))
      i += 1
    }

  lazy override final given ComponentKey[RuneStorage320.this.Concrete] = RuneStorage320.key

private[mica] object RuneStorage320:
  val shift: RuneShift.RuneShift = 320
  final lazy given key: ComponentKey[RuneStorage320] = ComponentRegistry
    .getOrCreate(class_2960.method_60655("mica", "runes320"), classOf[RuneStorage320])
