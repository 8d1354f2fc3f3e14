/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side tables, as a Cardinal
 * Components component with the id mica:runes364. readData can wipe all five maps, then fills
 * contents only when the stored "c" value equals shift. writeData groups keys by rune, skips
 * EmptyRune, and writes each group's id, split keys and side-table values under one shared index.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import scala.collection.convert.ImplicitConversions.*

import Duck.given

private[mica]
case class RuneStorage364(world: class_1937,
                          contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                          heap0: Long2IntMap = Long2IntOpenHashMap(),
                          heap1: Long2IntMap = Long2IntOpenHashMap(),
                          heap2: Long2IntMap = Long2IntOpenHashMap(),
                          heap3: Long2IntMap = Long2IntOpenHashMap())
    extends AbstractRuneStorage:

  // Absent keys read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage364

  override def readData(c: class_11368): Unit =
    // The "m" flag defaults to true, so input without it replaces the current state instead of
    // merging into it.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear

    // Any other "c" value, including the -1L default when it is missing, reads no entries.
    c.method_71425("c", -1L) match
      case RuneStorage364.shift =>
        for
          i <- 0L until RuneStorage364.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          // The id is looked up by v rather than i and falls back to emptyRuneKey; Option skips
          // the entry when parsing gives null.
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
          r <- Option(class_2960.method_12829(p))
        do
          contents(k) = byHavingRegistry[Rune].method_63535(r)
        end for
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Example: keys 1 and 2 on rune A and key 3 on EmptyRune give the palette A -> [1, 2].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    palette.foreach {
      case (k, v) =>
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)

        c.method_71469(s"364$i", ns.method_12836())
        c.method_71469(s"p$i",   ns.method_12832())

        // unpackLong splits each key into two parts, kept as parallel arrays in v's order.
        val (h, l) = v.map(unpackLong).unzip

        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)

        // Side-table values follow that same order, so index j in every x array belongs to the
        // j-th key.
        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip

        // missing entries come back as null and are stored as 0
        c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

        i += 1
    }

  override given ComponentKey[Concrete] = RuneStorage364.key
end RuneStorage364

private[mica] object RuneStorage364:
  val shift = RuneShift(364)

  given key: ComponentKey[RuneStorage364] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes364"), classOf[RuneStorage364])
end RuneStorage364
