/*
 * Keeps, for one world, runes keyed by long plus four long-to-int maps, and moves them through
 * read and write views as a registered component. readData can clear all five maps and loads
 * entries only under the 63 layout tag. writeData groups keys by rune and writes per-rune arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.`map AsScala`

import it.unimi.dsi.fastutil.longs.*

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component._

private[mica] object RuneStorage63 {
  val shift: RuneShift.RuneShift = RuneShift(63)

  final lazy given key: ComponentKey[RuneStorage63] =
    ComponentRegistry getOrCreate (Identifier.of("mica", "runes63"), classOf[RuneStorage63])
}

private[mica] case class RuneStorage63(
  override val world: World,
  override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  override val heap0: Long2IntMap = new Long2IntOpenHashMap,
  override val heap1: Long2IntMap = new Long2IntOpenHashMap,
  override val heap2: Long2IntMap = new Long2IntOpenHashMap,
  override val heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage63

  // missing positions read back as the empty rune
  contents defaultReturnValue EmptyRune

  final override lazy given ComponentKey[Concrete] = RuneStorage63.key

  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so a view without "m" replaces all state rather than merging into
    // it.
    if (c getBoolean ("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // only data written with the 63-bit layout is accepted
    c getLong ("c", -1) match {
      case RuneStorage63.shift =>
        // Each index i yields key k and palette slot v, and the rune id comes from "p"+v, so
        // several keys can share one entry. A missing id falls back to the empty rune.
        for ((i, k, v, p) <- for (
          // @formatter:off
          i <- 0L until RuneStorage63.shift;
          k =  c getLong ("k" + i,   0);
          v =  c getInt  ("v" + i,   0);
          p =  c getString ("p" + v, emptyRuneKey.toString)
          // @formatter:on
        ) yield (i, k, v, p)) {
        val t = Identifier tryParse p
        // Ids that fail to parse are skipped, leaving that key unchanged.
        if (t != null) contents update(k, byHavingRegistry[Rune] get t)
      }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune to list of keys, dropping empty runes since lookups default to
    // them anyway.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]) getId k
      c.putString("63" + i, ns.getNamespace)
      c.putString("p" + i, ns.getPath)
      val (h, l) = v.map(unpackLong(_)).unzip
      c.putIntArray("h" + i, h.toArray)
      c.putIntArray("d" + i, l.toArray)
      // Heap values are read per key in the same order as h and d, so the x arrays line up element
      // by element with the key arrays.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip;
      val (x2, x3) = p2.unzip
      c.putIntArray("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.putIntArray("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.putIntArray("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.putIntArray("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1
    }
  }
}
