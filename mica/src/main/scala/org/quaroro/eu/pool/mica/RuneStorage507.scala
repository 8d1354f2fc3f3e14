/*
 * Keeps a per-world map from packed long keys to runes as a Cardinal Components component.
 * readData may first clear all state, then loads key and palette-index pairs only when the stored
 * "c" value equals shift, resolving each palette name through the rune registry. writeData groups
 * keys by rune and writes each rune's identifier, its keys split by unpackLong, and the four heap
 * values per key as parallel arrays under one index suffix.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_1937
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2ObjectMap, Long2IntOpenHashMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960

import Duck.*

private[mica] case class RuneStorage507(

  world: class_1937,

  contents: Long2ObjectMap[Rune] = mkMap(),

  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),

) extends AbstractRuneStorage:

  // Missing keys read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage507

  override def readData(c: class_11368): Unit =

    // "m" defaults to true, so a view without it replaces all held state; false merges loaded
    // entries into the existing maps.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // The stored "c" tag must name this storage's layout; anything else is ignored
    c.method_71425("c", -1L) match
      // Stable-identifier pattern: loads only when the stored long equals shift; any other value,
      // including the -1 default, loads nothing.
      case RuneStorage507.shift =>
        for
          i <- 0L until RuneStorage507.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          // v selects which p entry names the rune; an unparsable name gives null, which Option
          // drops, skipping that entry.
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
          r <- Option(class_2960.method_12829(p))
        do contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: class_11372): Unit =

    // Inverts contents, e.g. {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}; entries holding EmptyRune
    // are left out.
    val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)

    var i = 0

    palette foreach:
      case (k, v) =>

        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)

        c.method_71469(s"507$i", ns.method_12836)
        c.method_71469(s"p$i", ns.method_12832)

        val (h, l) = v.map(unpackLong).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)

        val (x0, x1, x2, x3) =
          // Heap values follow the same key order as h and d, so index j of every array describes
          // the same key.
          val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
          val (x0, x1) = p1.unzip
          val (x2, x3) = p2.unzip
          (x0, x1, x2, x3)

        c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

        i += 1

  final override given ComponentKey[Concrete] = RuneStorage507.key

private[mica] object RuneStorage507:

  val shift: RuneShift.RuneShift = RuneShift(507)

  /**
   * Registered under mica:runes507; the class's given returns this same key.
   */
  final given key: ComponentKey[RuneStorage507] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes507"), classOf[RuneStorage507])
