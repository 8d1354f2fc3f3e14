/*
 * Saves and loads one world's table of long keys to Rune values, plus four long-to-int side
 * tables. readData may first clear all five maps, then fills contents only when the stored count
 * marker equals shift. writeData groups keys by rune and writes each group's identifier, its
 * unpacked keys and its side-table values as parallel arrays under one index. The companion holds
 * shift and the registered component key.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2ObjectMap}
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage721(
  world:    World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0:    Long2IntMap          = new Long2IntOpenHashMap(),
  heap1:    Long2IntMap          = new Long2IntOpenHashMap(),
  heap2:    Long2IntMap          = new Long2IntOpenHashMap(),
  heap3:    Long2IntMap          = new Long2IntOpenHashMap())
extends AbstractRuneStorage:

  import RuneStorage721.shift

  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage721

  override def readData(c: ReadView): Unit =
    // When the flag is absent it defaults to true, so all maps are cleared unless the view stores
    // false.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any marker other than shift leaves contents as it is, including the -1 default when "c" is
    // absent.
    c.method_71425("c", -1L) match
    case `shift` =>
      val rs =
        for
          i <- 0L until shift
          k =  c.method_71425(s"k$i", 0L)
          v =  c.method_71424(s"v$i", 0)
          // The identifier entry is indexed by the stored value v, not by i, and a missing one
          // falls back to emptyRuneKey's string.
          p =  c.method_71428(s"p$v", emptyRuneKey.toString)
        yield
          (i, k, v, p)
      for
        (i, k, v, p) <- rs
        t            =  class_2960.method_12829(p)
        // Identifiers that fail to parse yield null and are skipped.
        if t != null
      do
        contents(k) = byHavingRegistry[Rune].method_63535(t)
    case _ => ()

  override def writeData(c: WriteView): Unit =
    // Builds a map from rune to its keys, minus EmptyRune; for example {1->A, 2->A, 3->EmptyRune}
    // becomes {A->[1,2]}.
    val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)

    var inx = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"721$inx", ns.method_12836())
      c.method_71469(s"p$inx",   ns.method_12832())

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$inx", h.toArray)
      c.method_71473(s"d$inx", l.toArray)

      // A key absent from a heap map reads as that map's default return value, which is 0 unless
      // changed.
      val (p1, p2) =
        (for x <- v yield
          ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${inx}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${inx}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${inx}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${inx}3", x3.toArray.map(_.asInstanceOf[Int]))
      // inx counts palette entries in iteration order, so every array written for one rune shares
      // its suffix.
      inx += 1

  override final given ComponentKey[Concrete] = RuneStorage721.key

private[mica] object RuneStorage721:
  val      shift: RuneShift                          = 721
  given    key:   ComponentKey[RuneStorage721] =
    import org.ladysnake.cca.api.v3.component.ComponentRegistry as Reg
    Reg.getOrCreate(class_2960.method_60655("mica", "runes721"), classOf[RuneStorage721])
