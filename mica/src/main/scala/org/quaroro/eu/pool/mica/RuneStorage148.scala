/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side maps, as a component
 * under the mica runes148 key. Reading may clear all five maps, then fills contents from indexed
 * k/v/p entries, but only when the stored c value equals shift. Writing groups keys by rune and,
 * per palette index, stores the rune id, the keys split into two int arrays and the four side-map
 * values.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import RuneShift.RuneShift
import net.minecraft.storage.{ReadView, WriteView}
import org.ladysnake.cca.api.v3.component.ComponentKey
import Duck.mkMap
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.util.Identifier

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage148(
    world: World,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage {
  // Keys with no entry read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage148

  override given ComponentKey[Concrete] = RuneStorage148.key

  override def readData(c: ReadView): Unit = {
    // A missing m flag counts as true, so by default a read replaces the maps instead of merging
    // into them.
    if (c.getBoolean("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any other c value, including the -1 default when c is absent, leaves contents unchanged.
    c.getLong("c", -1L) match
      case RuneStorage148.shift =>
        for
          i <- 0L until RuneStorage148.shift
          k = c.getLong("k" + i, 0L)
          v = c.getInt("v" + i, 0)
          p = c.getString("p" + v, emptyRuneKey.toString)
        do
          // Ids that fail to parse are skipped.
          Option(Identifier.tryParse(p)).foreach { r =>
            contents(k) = byHavingRegistry[Rune].get(r)
          }
      case _ => ()
  }

  override def writeData(c: WriteView): Unit = {
    // Group positions by rune; each non-empty rune gets one palette slot
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].getId(k)
      c.putString("148" + i, ns.getNamespace)
      c.putString("p" + i, ns.getPath)
      val (h, l) = v.map(unpackLong).unzip
      c.putIntArray("h" + i, h.toArray)
      c.putIntArray("d" + i, l.toArray)
      // Side-map values follow the same key order as the h and d arrays, so index j in each array
      // refers to the same key.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.putIntArray("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.putIntArray("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.putIntArray("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.putIntArray("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
  }
}

private[mica] object RuneStorage148 {
  val shift: RuneShift = RuneShift(148)

  given key: ComponentKey[RuneStorage148] =
    ComponentRegistry.getOrCreate(Identifier.of("mica", "runes148"), classOf[RuneStorage148])
}
