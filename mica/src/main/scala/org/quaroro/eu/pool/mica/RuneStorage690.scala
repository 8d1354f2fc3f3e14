/*
 * Keeps a World's runes in a map keyed by packed long positions, with four int tables on the same
 * keys, and saves and loads them as a component. readData may first clear all five maps, then adds
 * entries only when the stored "c" value equals shift. writeData groups positions by rune, so each
 * rune is written once, with its positions and heap values in parallel arrays.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import scala.collection.convert.ImplicitConversions.*

import RuneShift.RuneShift

private[mica] case class RuneStorage690(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage690
  // Missing keys return EmptyRune instead of null, which lets writeData treat EmptyRune as "no
  // rune" and drop it.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // When the "m" flag holds (it defaults to true), all five maps are emptied, so the load
    // replaces the current state; otherwise loaded entries are merged over the existing ones.
    if (c.method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }

    c.method_71425("c", -1) match {
      // Stable-identifier pattern: it matches only when "c" equals shift, and any other value,
      // including the default -1, loads nothing.
      case RuneStorage690.shift => (for {
        i <- 0L until RuneStorage690.shift
        k = c.method_71425("k" + i, 0)
        v = c.method_71424("v" + i, 0)
        // The id is looked up by v, not i, so several entries can share one id; a missing id falls
        // back to emptyRuneKey.
        p = c.method_71428("p" + v, emptyRuneKey.toString)
      } yield (i, k, v, p)).foreach {
        case (i, k, v, p) =>
          // Ids that method_12829 cannot parse come back as null and are skipped.
          Option(class_2960.method_12829(p)) foreach (r => contents.update(k, byHavingRegistry[Rune].method_63535(r)))
      }
      case _ => ()
    }
  }

  // One palette entry per rune: its id, the unpacked positions of its cells and their four heap values.
  override def writeData(c: WriteView): Unit = {
    // Inverts contents, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}; positions holding
    // EmptyRune are dropped.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0

    palette.foreach {
      case (k, v) =>
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
        c.method_71469("690" + i, ns.method_12836)
        c.method_71469("p" + i, ns.method_12832)

        val (h, l) = v.map(unpackLong).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)

        // Heap values are read in v's order, so index j of each x array lines up with index j of h
        // and d.
        val (p1, p2) = v.map { x =>
          ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
        }.unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip

        c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1
    }
  }

  /**
   * Delegates to the companion, so every instance shares one registration.
   */
  final override lazy given ComponentKey[Concrete] = RuneStorage690.key
}
private[mica] object RuneStorage690 {
  val shift: RuneShift = RuneShift(690)

  /**
   * Lazy, so the mica:runes690 key is registered on first use.
   */
  final lazy given key: ComponentKey[RuneStorage690] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes690"),
      classOf[RuneStorage690])
}
