/*
 * A world-attached component stores Rune values under long keys, plus four int side-tables keyed
 * by the same longs. The companion object holds its shift value and registers its component key.
 * readData may clear all five maps, then reads shift-many indexed entries into contents. writeData
 * groups contents by rune, drops EmptyRune and writes each remaining rune's identifier parts,
 * unpacked keys and side-table values under keys suffixed with the rune's index.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component._

import scala.collection.convert.ImplicitConversions._
import scala.language.postfixOps

import java.{lang => jl}

import it.unimi.dsi.fastutil.longs._

private[mica] object RuneStorage748 {
  /** shift that created this storage container */
  val shift: RuneShift.RuneShift = 748

  /** storage component key */
  given key: ComponentKey[RuneStorage748] = ComponentRegistry
    .getOrCreate(
      class_2960.method_60655("mica", "runes748"),
      classOf[RuneStorage748])
}

/** rune storage component */
private[mica] case class RuneStorage748
  (world: World,
   contents: Long2ObjectMap[Rune] = Duck.mkMap(),
   heap0: Long2IntMap = new Long2IntOpenHashMap,
   heap1: Long2IntMap = new Long2IntOpenHashMap,
   heap2: Long2IntMap = new Long2IntOpenHashMap,
   heap3: Long2IntMap = new Long2IntOpenHashMap)
extends AbstractRuneStorage:
  // Lookups of an absent key return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage748

  override final given ComponentKey[Concrete] = RuneStorage748.key

  override def readData(c: ReadView): Unit =
    // Whenever "m" is true, or uses its true default, all five maps start empty before reading, so
    // nothing from earlier state survives.
    if (c.method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }
    // A "c" value other than shift, including the -1 default, adds nothing.
    c.method_71425("c", -1) match
      case RuneStorage748.shift =>
        for
          i <- 0L until RuneStorage748.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
          // A null from method_12829 becomes None, so that index is skipped.
          r <- Option(class_2960.method_12829(p))
        do contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: WriteView): Unit =

    // Inverts contents, e.g. {1->A, 2->A, 3->B} gives A->[1,2], B->[3].
    val palette = (contents
      .groupMap(_._2)(_._1)
      - EmptyRune)
    // Counts runes, not keys, so every key of one rune shares suffix i.
    var i = 0
    for (k: Rune, v: Iterable[jl.Long]) <- palette
    do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"748$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h: Iterable[Int], l: Iterable[Int]) = (v map unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1: Iterable[(jl.Integer, jl.Integer)], p2: Iterable[(jl.Integer, jl.Integer)]) =
        // Each key's four heap values stay in the same order as h and d.
        v map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) } unzip
      val (x0: Iterable[jl.Integer], x1: Iterable[jl.Integer]) = p1 unzip
      val (x2: Iterable[jl.Integer], x3: Iterable[jl.Integer]) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
