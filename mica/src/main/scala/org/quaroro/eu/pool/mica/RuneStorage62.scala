/*
 * Keeps runes under long keys, plus four parallel long-to-int maps, and saves and loads them as a
 * Cardinal Components component. Writing inverts the rune map into a palette and, for each rune,
 * stores its identifier, the split halves of its keys and those keys' values from the four int
 * maps. Reading can clear everything first, and loads entries only when the stored count equals
 * the companion's shift.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.util.Identifier
import net.minecraft.world.World
import net.minecraft.registry.MutableRegistry
import net.minecraft.storage.{ReadView, WriteView}

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntOpenHashMap, Long2IntMap}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private[mica] case class RuneStorage62(
  world: World,
  contents: Long2ObjectMap[Rune]   = Duck.mkMap(),
  heap0   : Long2IntMap            = Long2IntOpenHashMap(),
  heap1   : Long2IntMap            = Long2IntOpenHashMap(),
  heap2   : Long2IntMap            = Long2IntOpenHashMap(),
  heap3   : Long2IntMap            = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Absent keys yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage62

  override def readData(c: ReadView): Unit =
    // The "m" flag defaults to true, so a view lacking it replaces existing data instead of
    // merging into it.
    if c.method_71433("m", true) then
      (contents.clear(), heap0.clear(), heap1.clear(), heap2.clear(), heap3.clear())
    // Any other count, including the missing-field default of -1, leaves the maps as they are.
    c.method_71425("c", -1) match
      case RuneStorage62.shift =>
        val X = for
          i <- 0L until RuneStorage62.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          // The id is fetched by the read value v, not by i; if absent, it falls back to the empty
          // rune's key.
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        yield (i, k, v, p)

        X.foreach{case (i, k, v, p) => {
          val t = Identifier.method_12829(p)
          if t ne null then  // unparsable ids are skipped
            contents(k) =
              summon[MutableRegistry[Rune]].method_63535(t)
        }}
      case _ => ()

  override def writeData(c: WriteView): Unit =
    val palette =
      // Each rune maps to every key holding it; dropping EmptyRune keeps empty slots out of the
      // saved data.
      contents
      .groupMap(_._2)(_._1)
      - EmptyRune
    var i = 0
    // i is the palette index embedded in every field name written for one rune.
    palette.foreach((k, v) => {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"62$i", ns.method_12836())
      c.method_71469(s"p$i",  ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Values follow the order of v, so index j of every array describes the same key.
      val (p1, p2) = v.map(x =>
        ((heap0(x), heap1(x)),
         (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing entries (null) are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    })

  final override lazy given ComponentKey[Concrete] =
    RuneStorage62.key

private[mica] object RuneStorage62:
  val shift: RuneShift.RuneShift = RuneShift(62)
  /**
   * getOrCreate returns the key for mica:runes62 and registers it on first use.
   */
  final lazy given key: ComponentKey[RuneStorage62] =
    ComponentRegistry.getOrCreate(
      Identifier.method_60655("mica", "runes62"),
      classOf[RuneStorage62])
