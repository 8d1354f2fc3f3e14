/*
 * Stores a component mapping long keys to Runes, with four long-to-int side tables, and moves it
 * to and from a keyed data store. readData may first clear every map, then reads only a block
 * whose count is 49, resolving each stored id through the Rune registry. writeData groups keys by
 * Rune and writes one numbered group per non-empty Rune.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift

import net.minecraft.class_2385
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage49(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage49

  // Lookups of absent keys yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // Clearing happens by default when "m" is absent; a false flag lays the read entries over the
    // existing ones.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear

    // A missing "c" gives -1, and any count other than 49 reads nothing because the match
    // has an empty default case.
    val count = c.method_71425("c", -1)

    (count: @annotation.switch) match
      case RuneStorage49.shift =>
        // Scan for runes in the stream
        val runes = for i <- 0l until RuneStorage49.shift yield
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          // The id entry is looked up by the read value v, not by the loop index i.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)

        // Entries whose id fails to parse are skipped
        runes.foreach: (_, k, _, p) =>
          val t = class_2960.method_12829(p)
          // A failed parse gives null, which Option turns into None, so that entry leaves contents
          // unchanged.
          Option(t).foreach(r => contents(k) = summon[class_2385[Rune]].method_63535(r))
      case _ => ()

  end readData

  override def writeData(c: class_11372): Unit =
    // Write the "palette"; the mapping between rune IDs and Runes
    val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)

    // Groups are numbered 0, 1, 2… in palette iteration order, and every key suffix below uses
    // that number.
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)

      c.method_71469("49" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      // unpackLong splits each key in two, giving parallel arrays in the same order as v.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // The four side-table values for each key become four arrays aligned with the key arrays.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1

  end writeData

  final override given ComponentKey[Concrete] = RuneStorage49.key

end RuneStorage49

private[mica] object RuneStorage49:
  /**
   * The only count readData accepts.
   */
  val shift: RuneShift = 49

  final given key: ComponentKey[RuneStorage49] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes49"), classOf[RuneStorage49])
