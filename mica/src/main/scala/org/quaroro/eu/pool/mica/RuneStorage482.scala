/*
 * Keeps a per-world map from packed long positions to runes, plus four position-keyed int maps,
 * and saves them as a palette. writeData groups positions by rune and writes each rune's
 * identifier, its positions and their four heap values under one index. readData may clear all
 * five maps, then reloads runes only when "c" equals the shift.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.jdk.CollectionConverters.*

import Duck.*
import RuneShift.*

private[mica] object RuneStorage482 {
  val shift: RuneShift = RuneShift(482)

  final given key: ComponentKey[RuneStorage482] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes482"), classOf[RuneStorage482])
}

private[mica] case class RuneStorage482(world: World,
                                        contents: Long2ObjectMap[Rune] = mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap())
  extends AbstractRuneStorage {
  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete= RuneStorage482

  override def readData(c: ReadView): Unit = {
    // With true as the fallback for a missing "m", a load clears existing state unless the view
    // says otherwise.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any other value, including the -1 fallback when "c" is absent, leaves contents as they are.
    c.method_71425("c", -1L) match {
      case RuneStorage482.shift =>
        for
          i <- 0L until RuneStorage482.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          // A path that fails to parse yields null and is skipped through Option.
          s <- Option(class_2960.method_12829(p))
        do contents.asScala(k) = byHavingRegistry[Rune].method_63535(s)
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Maps each rune to the positions holding it, so two positions with rune A become A -> [p1,
    // p2].
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k,v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("482" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // Each position splits into two values, so "h", "d" and the four heap arrays stay
      // index-aligned per position.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map { x => ((heap0(x),  heap1(x)), (heap2(x), heap3(x))) }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // positions missing from a heap are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
  }

  /**
   * Concrete is RuneStorage482, so the companion's key serves here.
   */
  final override lazy given ComponentKey[Concrete] = RuneStorage482.key
}
