/*
 * Stores a map from long keys to Rune values, plus four long-to-int side maps, as a component
 * attached to a World and found through one shared component key. readData can clear all five maps
 * first, then loads entries only when the stored count matches shift. writeData groups keys by
 * rune, leaving out EmptyRune, and writes each group's keys and four heap columns under keys that
 * share a group index.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.*

import net.minecraft.world.World
import net.minecraft.class_2960

import org.ladysnake.cca.api.v3.component.{ComponentKey,ComponentRegistry}
import net.minecraft.storage.{ReadView, WriteView}

import RuneShift.RuneShift

private [mica] case class RuneStorage731
  (world: World
  ,contents: Long2ObjectMap[Rune] = Duck.mkMap()
  ,heap0: Long2IntMap = new Long2IntOpenHashMap
  ,heap1: Long2IntMap = new Long2IntOpenHashMap
  ,heap2: Long2IntMap = new Long2IntOpenHashMap
  ,heap3: Long2IntMap = new Long2IntOpenHashMap
  )
extends AbstractRuneStorage {
  // EmptyRune is what lookups of absent keys return, so writeData can drop unset entries by
  // removing EmptyRune from the palette.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage731

  override def readData(c: ReadView): Unit = {
    // All five maps are cleared together, so the heaps never keep entries for keys that contents
    // no longer holds.
    if c.method_71433("m", true) then {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // Any count other than 731, including a missing one (-1), falls to the default case and
    // reads nothing.
    c.method_71425("c", -1L) match {
      case RuneStorage731.shift => {
        for 
          i <- (0L until RuneStorage731.shift)
          k = c.method_71425      ("k" + i, 0L)
          v = c.method_71424      ("v" + i, 0)
          p = c.method_71428      ("p" + v, emptyRuneKey.toString)
          // Option drops any entry whose stored path does not parse, so that key is skipped.
          r <- Option(class_2960.method_12829(p))
        do 
          contents.update(k,Rune.byHavingRegistry.method_63535(r))
      }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // groupMap turns contents into a map from each rune to its keys; for example {1->A, 2->A,
    // 3->B} gives A->[1,2] and B->[3].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // i gives each palette group one index, which every key written for that group carries as a
    // suffix.
    var i = 0; for
      (k, v) <- palette
    do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("731" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // unpackLong splits each key into two halves, written as two parallel arrays in the order of
      // v.
      val (h, l) = (for x <- v yield unpackLong(x)).unzip 
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // The heap values are looked up per key in the same order as v, so position j in each x
      // array belongs to the key at position j of h and d.
      val (p1, p2) = (for x <- v yield 
        ((heap0.apply(x), heap1.apply(x)), (heap2.apply(x), heap3.apply(x)))
        ).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    end for
  }

  // This forwards to the companion's key, so every instance uses the same registered key.
  final override lazy given ComponentKey[Concrete] = RuneStorage731.key
}

private [mica] object RuneStorage731 {
  val shift: RuneShift = RuneShift(731)
  // The key is created or looked up on first use under the id "mica:runes731".
  final lazy given key: ComponentKey[RuneStorage731] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes731"), classOf[RuneStorage731])
}
