/*
 * Keeps a map from packed long positions to runes, plus four int maps keyed by the same positions,
 * as a component on a world that is saved through read and write views. Writing groups positions
 * by rune, skipping empty runes, and stores each group's rune id parts, split positions and four
 * int values at matching array indexes. Reading clears all five maps when flag "m" is missing or
 * true, then rebuilds entries only when "c" equals the companion's shift of 43.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.{class_1937 as World, class_11368 as ReadView, class_11372 as WriteView}
import net.minecraft.class_2960 as Id

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import RuneShift.RuneShift

private[mica] case class RuneStorage43(world: World,
                      contents: Long2ObjectMap[Rune]     = Duck.mkMap(),
                      heap0: Long2IntMap                 = Long2IntOpenHashMap(),
                      heap1: Long2IntMap                 = Long2IntOpenHashMap(),
                      heap2: Long2IntMap                 = Long2IntOpenHashMap(),
                      heap3: Long2IntMap                 = Long2IntOpenHashMap())
extends AbstractRuneStorage {
  // Positions with no entry read as EmptyRune instead of null.
  contents defaultReturnValue EmptyRune

  override type Concrete = RuneStorage43

  override def readData(c: ReadView) = {
    if(c.method_71433("m", true)){
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // A missing "c" reads as -1, which never matches 43, so the maps keep their cleared or earlier
    // state.
    c.method_71425("c", -1) match {
      case RuneStorage43.shift => {
        for {
          i <- 0L until RuneStorage43.shift
          k = c.method_71425("k"+i, 0)
          v = c.method_71424("v"+i, 0)
          p = c.method_71428("p"+v, emptyRuneKey.toString)
        } yield (i, k, v, p)
      } foreach { case (i, k, v, p) =>
        val t = Id.method_12829(p)
        // A null parse result is dropped by Option, so an unreadable id leaves that position
        // unset.
        Option(t) foreach { r => contents update (k, byHavingRegistry.method_63535(r)) }
      }
      case _ => ()
    }
  }

  override def writeData(c: WriteView) = {
    // Positions grouped by the rune placed there, without empty runes
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Group counter: one i ties together the "43", "p", "h", "d" and x keys of one rune.
    var i = 0
    palette foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469("43"+i, ns.method_12836)
      c.method_71469("p"+i, ns.method_12832)
      val (h, l) = (v map unpackLong).unzip
      c.method_71473("h"+i, h.toArray)
      c.method_71473("d"+i, l.toArray)
      // Heap values follow the same order as h and d, so index j in every array describes one
      // position.
      val (p1, p2) = (v map (x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x"+i+"0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

  final override given ComponentKey[Concrete] = RuneStorage43.key
}

private[mica] object RuneStorage43 {
  val shift: RuneShift = 43

  final given key: ComponentKey[RuneStorage43] =
    ComponentRegistry getOrCreate (Id.method_60655("mica", "runes43"), classOf[RuneStorage43])
}
