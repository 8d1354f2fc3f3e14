/*
 * Keeps a per-world map from packed long positions to runes, plus four integer side tables keyed
 * the same way, and saves or loads it through the component's read and write views. Loading clears
 * everything by default and stops unless the stored "c" value matches the shift constant. It then
 * fills up to 676 slots. Saving groups positions by rune, so each rune kind gets one numbered
 * block of keys.
 */
package org.quaroro.eu.pool.mica

import RuneShift.*
import net.minecraft.class_2960
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.*

import collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage676(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap)
    extends AbstractRuneStorage:
  // Missing positions read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override final lazy given ComponentKey[Concrete] = RuneStorage676.key
  override type Concrete = RuneStorage676

  import net.minecraft.storage.{ReadView, WriteView}

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so an absent flag still clears, and only an explicit false merges
    // into the existing entries.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear

    // Any value other than 676 stops the load.
    c.method_71425("c", -1) match
      case RuneStorage676.shift => ()
      case _ => return

    for
      i <- 0L until RuneStorage676.shift
      k = c.method_71425("k" + i, 0)
      v = c.method_71424("v" + i, 0)
      p = c.method_71428("p" + v, emptyRuneKey.toString)
      // An id string that does not parse yields null, which Option turns into a skipped slot.
      r <- Option(class_2960.method_12829(p))
    do contents(k) = byHavingRegistry[Rune].method_63535(r)

  // One entry per rune kind: its id, the packed positions and the four heap values of each position
  override def writeData(c: WriteView): Unit =
    val palette =
      contents
        .groupMap(_._2) { _._1 } - EmptyRune

    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"676$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Positions absent from a heap map give that map's default return value, which is 0 unless
      // it was changed.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473(s"x${i}0", x0.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(x => x.asInstanceOf[Int]))

      i += 1

private[mica] object RuneStorage676:
  /**
   * Serves both as the tag checked on load and as the loop bound for the slots.
   */
  val shift: RuneShift = RuneShift(676)
  final lazy given key: ComponentKey[RuneStorage676] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes676"),
      classOf[RuneStorage676])
