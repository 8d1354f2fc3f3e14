/*
 * Keeps, per world, a map from long keys to runes plus four int maps on the same keys, and copies
 * them to and from saved views. writeData groups keys by rune and writes each group under one
 * index. readData may clear the maps, then restores key-to-rune entries only when the stored count
 * "c" equals the shift.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Duck.mkMap
import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960 as Identifier
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage557:
  // === Rune Shift === //

  val shift: RuneShift = 557

  // === Component Registration === //

  final given key: ComponentKey[RuneStorage557] = ComponentRegistry
    .getOrCreate(Identifier.method_60655("mica", "runes557"), classOf[RuneStorage557])

private[mica] case class RuneStorage557(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
  // === Construction === //

  contents.defaultReturnValue(EmptyRune)

  // === Serialization === //

  override type Concrete = RuneStorage557

  override def readData(c: ReadView): Unit =
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any other value, including the -1 default, leaves the maps unchanged.
    c.method_71425("c", -1) match
      case RuneStorage557.shift =>
        for
          i <- 0L until RuneStorage557.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          // The palette entry is chosen by v, not by i. A missing entry falls back to the empty
          // rune's key, and a null parse is skipped through Option.
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do Option(Identifier.method_12829(p)).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents into a map from each rune to its keys, dropping EmptyRune: {1→A, 2→A,
    // 3→Empty} gives A→[1,2].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    palette.foreach { (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"557$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Each key's four heap values go into four arrays, kept in key order. Absent keys give each
      // map's default return value.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1
    }

  final override given ComponentKey[Concrete] = RuneStorage557.key
