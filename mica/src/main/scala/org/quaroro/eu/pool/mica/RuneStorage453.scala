/*
 * Stores a per-world map from long keys to Rune values, alongside four long-to-int side maps, as a
 * component registered under the "mica"/"runes453" identifier. readData may first empty all five
 * maps, then reads entries only when the value under "c" equals the companion's shift. writeData
 * groups keys by rune and writes one set of indexed entries per group: the rune's identifier
 * parts, the halves from unpackLong, and the four side-map values.
 */
package org.quaroro.eu.pool.mica

import scala.language.strictEquality

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import Duck.*

private[mica] case class RuneStorage453(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Lookups of absent keys return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage453

  override def readData(c: class_11368): Unit =
    // Clearing first makes the loaded data replace the maps instead of adding to them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any other value, including the -1 default, loads nothing.
    c.method_71425("c", -1) match
      case RuneStorage453.shift =>
        for
          i <- 0L until RuneStorage453.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString())
        do Option(class_2960.method_12829(p)).foreach: r =>
          contents(k) = summon[class_2385[Rune]].method_63535(r)
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Inverts contents, so each rune lists its keys: {1→A, 2→A, 3→EmptyRune} becomes {A→[1,2]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0

    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"453${i}", ns.method_12836())
      c.method_71469(s"p${i}",   ns.method_12832())

      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)

      // Values follow v's order, so position j in every array belongs to the same key.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip

      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // heap lookups yield boxed values; missing ones become 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1

  override given ComponentKey[Concrete] = RuneStorage453.key

private[mica] object RuneStorage453:
  val shift: RuneShift.RuneShift = RuneShift(453)

  given key: ComponentKey[RuneStorage453] = ComponentRegistry
    .getOrCreate(class_2960.method_60655("mica", "runes453"), classOf[RuneStorage453])
