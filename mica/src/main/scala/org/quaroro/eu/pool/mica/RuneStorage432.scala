/*
 * Keeps a map from packed long positions to runes, plus four int tables keyed by the same
 * positions, as a Cardinal Components component. readData can clear all five maps and then rebuild
 * rune entries from numbered fields. writeData groups positions by rune into a palette and writes
 * each rune's identifier, split positions and table values as index-aligned arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

private[mica] case class RuneStorage432(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage432

  final override given ComponentKey[Concrete] = RuneStorage432.key

  // Absent positions read as EmptyRune, which is why writeData removes EmptyRune from its palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // Clearing is on by default, so data without the flag replaces the current state instead of
    // merging into it.
    if (c.getBoolean("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    c.getLong("c", -1) match {
      // Any other count, including the -1 default for a missing field, leaves contents untouched.
      case RuneStorage432.shift =>
        for {
          i <- 0L until RuneStorage432.shift
          k = c.getLong("k" + i, 0)
          v = c.getInt("v" + i, 0)
          // The identifier is found through the entry's palette index v, so entries with the same
          // rune share one string.
          p = c.getString("p" + v, emptyRuneKey.toString())
        } {
          val t: Identifier = Identifier.tryParse(p)
          // unparsable identifiers are skipped
          Option(t).foreach { r => contents(k) = byHavingRegistry[Rune].get(r) }
        }
      case _ => ()
    }

  override def writeData(c: WriteView): Unit =
    // Example: {1→A, 2→A, 3→B} gives A→[1,2] and B→[3]; the order of the indices follows map
    // iteration.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = -1
    palette.foreach { case (k, v) =>
      i += 1
      val ns = registryFor[Rune].getId(k)
      c.putString(s"432$i", ns.getNamespace())
      c.putString(s"p$i", ns.getPath())
      // Each position is split into two ints to fit int arrays; h, d and the x arrays stay aligned
      // by position.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.putIntArray(s"h$i", h.toArray) // int array of the high halves of the unpacked positions
      c.putIntArray(s"d$i", l.toArray) // int array of the low halves of the unpacked positions
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.putIntArray(s"x${i}0", x0.toArray.map[Int](x => if x == null then 0 else x))
      c.putIntArray(s"x${i}1", x1.toArray.map[Int](x => if x == null then 0 else x))
      c.putIntArray(s"x${i}2", x2.toArray.map[Int](x => if x == null then 0 else x))
      c.putIntArray(s"x${i}3", x3.toArray.map[Int](x => if x == null then 0 else x))
    }

private[mica] object RuneStorage432:
  given key: ComponentKey[RuneStorage432] =
    ComponentRegistry.getOrCreate(Identifier.of("mica", "runes432"), classOf[RuneStorage432])
  val shift: RuneShift = RuneShift(432)
