/*
 * Holds runes keyed by packed long positions, plus four int maps keyed by the same positions, and
 * saves and loads them through a view as the mica:runes407 component. Saving groups positions by
 * rune and writes one numbered entry set per rune. Loading rebuilds runes from a numbered palette,
 * but only when the stored "c" matches the shift.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import scala.language.implicitConversions

import net.minecraft
import minecraft.class_2960
import minecraft.storage.{ReadView, WriteView}
import minecraft.world.World

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import RuneShift.RuneShift

private[mica] case class RuneStorage407(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  
  override type Concrete = RuneStorage407

  // Positions that were never set read back as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // When "m" is missing or true, loading replaces all held state; when it is false, loaded data
    // is merged into what is held.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // A missing "c" reads as -1 and falls to the no-op case, so the runes are left as they are.
    c.method_71425("c", -1L) match {
      case RuneStorage407.shift =>
        val palette = (0L until RuneStorage407.shift).map { i =>
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }

        palette.foreach {
          case (i, k, v, p) =>
            val t = class_2960.method_12829(p)
            // If parsing yields null for a bad identifier, that slot is skipped.
            Option(t).foreach {
              r => contents(k) = byHavingRegistry[Rune].method_63535(r)
            }   
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // each rune with the positions holding it; the empty rune is not written
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach {
      case (k: Rune, v) =>
        val ns = registryFor[Rune](byHavingRegistry).method_10221(k)
        // Keys carry the rune's index, so the third rune (i = 2) writes "4072", "p2", "h2", "d2"
        // and "x20" to "x23".
        c.method_71469("407" + i, ns.method_12836)
        c.method_71469("p" + i, ns.method_12832)
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        // Heap values are gathered in the same order as the positions, so entry j of every array
        // belongs to one position.
        val (p1, p2) = v
          .map { k =>
            (
              (heap0(k), heap1(k)),
              (heap2(k), heap3(k))
            )
          }
          .unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1
    }
  }

  override given ComponentKey[Concrete] = RuneStorage407.key
}

private[mica] object RuneStorage407 {
  val shift: RuneShift = RuneShift(407)
  
  given key: ComponentKey[RuneStorage407] = ComponentRegistry
    .getOrCreate(
      class_2960.method_60655("mica", "runes407"),
      classOf[RuneStorage407]
    )
}
