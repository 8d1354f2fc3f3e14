/*
 * Stores a component that maps long keys to runes, alongside four long-to-int maps, under its own
 * component key. readData can clear every map first. It then loads key and palette-index pairs
 * only when the stored count equals the companion's shift, resolving each identifier through the
 * rune registry. writeData groups keys by rune and writes, under one shared index per rune, the
 * identifier parts, the split key halves and the four map values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2385
import net.minecraft.class_2960
import net.minecraft.storage.*
import net.minecraft.world.*
import org.ladysnake.cca.api.v3.component.*

import scala.jdk.CollectionConverters.*

private[mica] case class RuneStorage376(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
)
extends AbstractRuneStorage:
  override type Concrete = RuneStorage376

  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so data without it replaces all contents, while false merges into
    // the existing entries.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any count other than this storage's shift is ignored.
    val count = c.method_71425("c", -1)
    count match
    case RuneStorage376.shift =>
      for
        i <- 0L until RuneStorage376.shift

        k = c.method_71425("k" + i, 0L)
        v = c.method_71424("v" + i, 0)
        p = c.method_71428("p" + v, emptyRuneKey.toString)

        // An unparseable identifier gives null, and the Option skips that entry rather than
        // failing.
        r <- Option(class_2960.method_12829(p))
      do
        contents.asScala.update(k, summon[class_2385[Rune]].method_63535(r))
    case _ => ()

  end readData

  override def writeData(c: WriteView): Unit =
    // Example: {5→A, 9→A, 7→B} becomes {A→[5, 9], B→[7]}, and any keys holding EmptyRune are
    // dropped.
    val palette =
      contents.asScala
        .groupMap(_._2)(_._1)
        .-(EmptyRune)

    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("376" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // Each map is read per key in v's order, so these positions line up with the h and d arrays.
      val (p1, p2) =
        v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1

  override given ComponentKey[Concrete] = RuneStorage376.key

private[mica] object RuneStorage376:

  val shift: RuneShift.RuneShift = 376

  given key: ComponentKey[RuneStorage376] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes376"),
      classOf[RuneStorage376],
    )
