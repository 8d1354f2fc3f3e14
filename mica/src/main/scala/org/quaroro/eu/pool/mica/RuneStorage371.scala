/*
 * Keeps a world's map from long keys to runes, plus four long-to-int maps, and moves them to and
 * from saved component data. Loading may first clear all five maps, and fills the rune map only
 * when the stored count equals the companion's shift of 371. Saving groups keys by rune and writes
 * each group under a running index.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.given

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.class_1937 as World
import net.minecraft.class_11368 as ReadView
import net.minecraft.class_11372 as WriteView
import net.minecraft.class_2960 as Identifier

import it.unimi.dsi.fastutil.longs.{
  Long2ObjectMap,
  Long2IntOpenHashMap,
  Long2IntMap,
}

import RuneShift.RuneShift

private [mica] case class RuneStorage371(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage371

  override given ComponentKey[Concrete] = RuneStorage371.key

  // A lookup of an absent key gives EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so data without it clears all five maps before loading.
    if c.method_71433("m", true)
    then
        contents.clear()
        heap0.clear()
        heap1.clear()
        heap2.clear()
        heap3.clear()

    // A missing count reads as -1, which falls to the default case, so nothing is loaded.
    val n = c.method_71425("c", -1)

    n match 
    // Only a count of exactly 371 loads anything, and then all 371 indexes are read; a count of
    // 370 loads nothing.
    case RuneStorage371.shift =>
        (0L until RuneStorage371.shift)
        .map: i =>
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)
            // The id is read under the value found for this index, falling back to the empty
            // rune's key.
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
        .foreach: (i, k, v, p) =>
            Option(Identifier.method_12829(p)).foreach: r => // method_12829 gives null for a malformed id
                contents(k) = byHavingRegistry(summon[HasRegistry[Rune]]).method_63535(r)
    case _ => ()

    end match

  override def writeData(c: WriteView): Unit =
    val palette: Map[Rune, collection.mutable.Iterable[java.lang.Long]] =
        // EmptyRune is removed, so keys holding it are never written.
        contents.groupMap(_._2)(_._1) - EmptyRune

    // i counts runes, not keys: two distinct runes write groups 0 and 1, whatever their key
    // counts.
    var i = 0
    palette.foreach:
        case (k, v) =>
            val ns: Identifier = registryFor(byHavingRegistry(summon[HasRegistry[Rune]])).method_10221(k)
            c.method_71469("371" + i, ns.method_12836())
            c.method_71469("p" + i, ns.method_12832())
            // unpackLong splits each key in two, stored as parallel arrays, so entry j of the h
            // and d arrays belongs to the same key.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            // The four map values are gathered in that same key order, giving four more arrays
            // that line up with h and d.
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
            i += 1

private [mica] object RuneStorage371:
    val shift: RuneShift = 371

    // getOrCreate registers this component key once and returns the existing one on later calls.
    given key: ComponentKey[RuneStorage371] =
        ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes371"), classOf[RuneStorage371])
