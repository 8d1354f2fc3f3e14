/*
 * Keeps a per-world map from packed long keys to runes, plus four long-to-int maps, as a
 * component. readData can clear all five maps, then loads entries only when the stored count
 * matches shift. writeData groups keys by rune and writes each group's unpacked keys and heap
 * values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions._

import net.minecraft.{class_11368, class_11372, class_2960}
import net.minecraft.world._

import org.ladysnake.cca.api.v3.component._

import Duck._

import it.unimi.dsi.fastutil._, longs._

private[mica] case class RuneStorage368(val world: World,
                                        val contents: Long2ObjectMap[Rune] = mkMap(),
                                        val heap0: Long2IntMap = new Long2IntOpenHashMap,
                                        val heap1: Long2IntMap = new Long2IntOpenHashMap,
                                        val heap2: Long2IntMap = new Long2IntOpenHashMap,
                                        val heap3: Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage:
  import RuneStorage368._

  override type Concrete = RuneStorage368

  final override given ComponentKey[Concrete] = RuneStorage368.key

  // Absent keys read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368) =
    import c._
    // The flag defaults to true, so the maps are wiped unless the data holds false.
    if method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear

    // A missing count reads as -1, which differs from shift, so nothing is loaded.
    method_71425("c", -1) match
    // Backticks compare against the existing `shift` rather than binding a new name.
    case `shift` =>
      for
        i <- 0L until shift
        k = method_71425(s"k$i", 0L)
        v = method_71424(s"v$i", 0)
        // The id is looked up through the entry's v value, so entries with the same v share one
        // id.
        p = method_71428(s"p$v", emptyRuneKey.toString)
        // Option drops entries whose id parses to null.
        r <- Option(class_2960.method_12829(p))
      do
        contents(k) = byHavingRegistry[Rune].method_63535(r)
    case _ => ()

  // Each palette entry i is stored under keys suffixed with i: rune id, unpacked positions and heap values.
  override def writeData(c: class_11372) =
    import c._
    // Example: {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}, and keys holding EmptyRune are dropped.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)

      method_71469(s"$shift$i", ns.method_12836)
      method_71469(s"p$i", ns.method_12832)

      val (h, l) = v.map(unpackLong(_)).unzip
      method_71473(s"h$i", h.toArray)
      method_71473(s"d$i", l.toArray)

      // Heap values are read in v's order, so each x array lines up index by index with h and d.
      val (p1, p2) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // missing heap entries come back as null and are written as 0
      method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    end for

private[mica] object RuneStorage368:
  val shift: RuneShift = RuneShift(0x170)
  /**
   * The component id is built from "runes" plus shift's text, and the lazy given registers it on
   * first use.
   */
  final lazy given key: ComponentKey[RuneStorage368] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes" +   shift.toString), classOf[RuneStorage368])
