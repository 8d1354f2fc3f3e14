/*
 * Holds a map from packed long positions to runes, where missing positions read as EmptyRune, plus
 * four long-to-int maps keyed by the same positions, and is registered as a component under
 * mica:runes514. readData can first clear every map, then fills contents only when the stored
 * count equals the companion's shift. writeData groups the non-empty positions by rune and writes
 * one numbered group of keys per rune.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.class_1937
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}

private[mica] case class RuneStorage514 (
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  import collection.convert.ImplicitConversions.`map AsScala`
  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage514
  final override given ComponentKey[Concrete] = RuneStorage514.key

  override def readData(c: class_11368): Unit = {
    // The flag defaults to true when absent; a stored false keeps existing entries, so read
    // entries are merged into them.
    if (c.method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }
    // Only a count of exactly 514 is read; any other value, including the -1 fallback for a
    // missing count, falls to the default case and reads nothing.
    c.method_71425("c", -1L) match {
      case RuneStorage514.shift => for {
        i <- 0L until RuneStorage514.shift
        k  = c.method_71425("k"+i, 0L)
        v  = c.method_71424("v"+i, 0)
        p  = c.method_71428("p"+v, emptyRuneKey.toString)
        // A null parse result becomes None, which skips that entry instead of storing it.
        r <- Option(class_2960.method_12829(p))
      } contents(k) = byHavingRegistry.method_63535(r)
      case _ => ()
    }
  }
  override def writeData(c: class_11372): Unit = {
    // rune -> packed positions holding it, without empty cells
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Group index; every key written for one rune carries the same suffix, such as p0 and h0.
    var i = 0
    for { (k, v) <- palette } {
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469(f"514${i}", ns.method_12836())
      c.method_71469(f"p${i}", ns.method_12832())
      // unpackLong splits each position into two ints, and these are stored as parallel arrays.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(f"h${i}", h.toArray[Int])
      c.method_71473(f"d${i}", l.toArray[Int])

      // The heap values follow the same position order as h and d, so index j in all six arrays
      // describes one position.
      val (p1, p2) = v.map( x => ((heap0(x), heap1(x)),(heap2(x), heap3(x))) ).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(f"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(f"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(f"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(f"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i = i + 1
    }
  }
}
private[mica] object RuneStorage514 {
  val shift: RuneShift.RuneShift = RuneShift(514)
  final given key: ComponentKey[RuneStorage514] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes514"), classOf[RuneStorage514])
}
