/*
 * Persists per-world runes keyed by packed long positions, plus four int maps keyed by the same
 * positions. writeData groups positions by rune and writes one indexed group per rune. readData
 * may clear all maps, then loads entries only when the stored count equals shift.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage378(world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()) extends AbstractRuneStorage {
  // Missing keys read as EmptyRune instead of null, so writeData can drop EmptyRune from the
  // palette.
  this.contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage378

  override given ComponentKey[Concrete] = RuneStorage378.key

  override def readData(c: ReadView): Unit = {
    if (c.method_71433("m", true)) {
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()
    }
    val count = c.method_71425("c", -1L)
    count match {
      // Only a count of exactly 378 loads entries; an absent count gives -1 and loads nothing.
      case RuneStorage378.shift =>
        for {
          i <- 0L until RuneStorage378.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          // v selects which "p" entry supplies the rune name, so several keys can share one name.
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          // A null parse result gives None, and that entry is skipped.
          r <- Option(class_2960.method_12829(p))
        } this.contents(k) = byHavingRegistry[Rune] method_63535 r
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by the rune stored at them
    val palette = this.contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]) method_10221 k
      c.method_71469("378" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // The four heap values stay in the same order as the h and d arrays; a position missing from
      // a heap gives that map's default value.
      val (p1, p2) = v.map(x => ((this.heap0(x), this.heap1(x)), (this.heap2(x), this.heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
}

private[mica] object RuneStorage378 {
  val shift : RuneShift = 378

  given key : ComponentKey[RuneStorage378] = ComponentRegistry getOrCreate(class_2960.method_60655("mica", "runes378"), classOf[RuneStorage378])
}
