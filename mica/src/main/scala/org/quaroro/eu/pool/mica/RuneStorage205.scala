/*
 * Stores, for one world, runes keyed by long values along with four long-to-int tables, and moves
 * them to and from save views. readData may clear the maps and loads runes only when the stored
 * tag equals the companion's shift. writeData groups keys by rune and writes one indexed block per
 * rune.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_11368 as ReadView
import net.minecraft.class_11372 as WriteView
import net.minecraft.class_1937 as World
import net.minecraft.class_2960 as Id

private[mica] case class RuneStorage205(world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap)
extends AbstractRuneStorage:
  // Absent keys read as EmptyRune, which writeData then drops from its palette.
  locally(contents.defaultReturnValue(EmptyRune))
  override type Concrete = RuneStorage205

  final override given ComponentKey[Concrete] = RuneStorage205.key

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so a view without it also clears all five maps.
    if c method_71433 ("m", true) then
      contents.clear
      heap0.clear; heap1.clear
      heap2.clear; heap3.clear

    // only the 205 format version is accepted
    c.method_71425("c", -1) match
      // Any other tag, including the -1 default, loads nothing.
      case RuneStorage205.shift =>
        // deserialize
        ((0: Long) until RuneStorage205.shift).map: i =>
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)

          val p = c.method_71428("p" + v, emptyRuneKey.toString)

          (i, k, v, p)

        .foreach: (_, k, v, p) =>
          val t = Id method_12829 p
          // A null parse skips the entry instead of storing it.
          Option(t).foreach: r =>
           contents(k) = Rune.byHavingRegistry.method_63535(r)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // For example, {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}.
    val palette = contents.groupMap(_._2)(_._1)-EmptyRune

    var i = 0; palette.foreach: (k, v) =>
      // serialize info
      val ns = registryFor(Rune.byHavingRegistry) method_10221 k
      c.method_71469("205" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)

      // serialize data
      val (h, l) = (v.map: x =>
        unpackLong(x)
      ).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // Keys missing from a table yield that map's default return value, keeping every column
      // aligned with h and d.
      val (p1, p2) = (v.map: x =>
        ((heap0(x), heap1(x)),
        (heap2(x), heap3(x)))
      ).unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip

      c.method_71473("x" + i + "0", x01.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x11.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x21.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x31.toArray.map(_.asInstanceOf[Int]))

      i += 1

private[mica] object RuneStorage205:
  val shift: RuneShift.RuneShift = 205
  final given key: ComponentKey[RuneStorage205] = ComponentRegistry getOrCreate (
      Id method_60655 ("mica", "runes205"), classOf[RuneStorage205])

end RuneStorage205
