/*
 * Stores which rune sits at each long-keyed position, plus four int values per position, and moves
 * them to and from a component's save data. readData rebuilds the rune map from per-index keys and
 * a palette of id strings, looked up in the rune registry. writeData groups positions by rune and
 * writes one numbered block per rune, with parallel int arrays. The component key lives in the
 * companion object.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.storage.WriteView
import net.minecraft.storage.ReadView

private[mica] case class RuneStorage115(
  world     : World,
  contents  : Long2ObjectMap[Rune]    = Duck.mkMap(),
  heap0     : Long2IntMap             = new Long2IntOpenHashMap(),
  heap1     : Long2IntMap             = new Long2IntOpenHashMap(),
  heap2     : Long2IntMap             = new Long2IntOpenHashMap(),
  heap3     : Long2IntMap             = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage115

  // Absent positions read back as EmptyRune, which writeData leaves out.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // If "m" is missing or true, all five maps are cleared first; false merges the loaded entries
    // into the existing ones.
    if c.getBoolean("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    val count = c.getLong("c", -1)
    val data = count match
      // Entries load only when "c" equals shift; any other count, including the missing default
      // -1, loads nothing.
      case RuneStorage115.shift =>
        for
          i <- 0L until RuneStorage115.shift
          k = c.getLong("k"+i, 0)
          v = c.getInt("v"+i, 0)
          // The id is fetched by value index v, so several positions may share one palette entry.
          p = c.getString("p"+v, emptyRuneKey.toString)
        yield (i, k, v, p)
      case _ => IndexedSeq.empty

    for
      (_, k, v, p) <- data
      // tryParse gives null for a bad id, so that entry is skipped.
      r <- Option(Identifier.tryParse(p))
    do
      contents.update(k, byHavingRegistry[Rune].get(r))

  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // Every key for one rune shares the suffix i, counted 0, 1, 2… in palette order.
    var i = 0
    for ((k, v) <- palette) do
      val ns = registryFor[Rune].getId(k)
      c.putString("115"+i, ns.getNamespace())
      c.putString("p"+i, ns.getPath())
      val (h, l) = v.map(unpackLong).unzip
      c.putIntArray("h"+i, h.toArray)
      c.putIntArray("d"+i, l.toArray)
      // All four x arrays come from the same sequence v, so position j in each matches position j
      // in h and d.
      val (p1, p2) = v.map(x => (heap0.apply(x), heap1.apply(x)) -> (heap2.apply(x), heap3.apply(x))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.putIntArray("x"+i+"0", x0.toArray.map(_.asInstanceOf[Int]))
      c.putIntArray("x"+i+"1", x1.toArray.map(_.asInstanceOf[Int]))
      c.putIntArray("x"+i+"2", x2.toArray.map(_.asInstanceOf[Int]))
      c.putIntArray("x"+i+"3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  final override lazy given ComponentKey[Concrete] = RuneStorage115.key

private[mica] object RuneStorage115:
  val shift = RuneShift(115)

  /**
   * Created on first use and registered under mica:runes115.
   */
  final lazy given key: ComponentKey[RuneStorage115] =
    ComponentRegistry.getOrCreate(Identifier.of("mica", "runes115"), classOf[RuneStorage115])
