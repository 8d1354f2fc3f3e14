/*
 * Holds a per-world map from long keys to Rune values, plus four long-to-int side tables, and
 * moves it to and from tagged data for a component registered as "mica"/"runes653". readData may
 * first clear all five maps. It loads entries only when the stored "c" value matches shift.
 * writeData groups keys by rune and writes parallel arrays for each rune.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Duck.mkMap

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

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage653(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:

  override type Concrete = RuneStorage653

  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // With "m" true (its default), the contents and all four heaps are wiped before loading. With
    // it false, loaded entries merge into the current ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Only data tagged with layout 653 is accepted.
    c.method_71425("c", -1L) match
      case RuneStorage653.shift => (0L until RuneStorage653.shift)
        .map: i =>
          val k = c.method_71425("k"+i, 0L)
          val v = c.method_71424("v"+i, 0)
          val p = c.method_71428("p"+v, emptyRuneKey.toString)
          (i, k, v, p)
        .foreach: (i, k, v, p) =>
          val t = class_2960.method_12829(p)
          // Option drops a null result, so contents keeps its previous value for k.
          Option(t).foreach: r =>
            contents.update(k, summon[class_2385[Rune]].method_63535(r))
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Inverts contents into rune to keys and removes the EmptyRune group, so each real rune gets
    // its own index i.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0;
    palette foreach:
      case (k, v) =>
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469("653"+i, ns.method_12836)
        c.method_71469("p"+i, ns.method_12832)
        // unpackLong splits each key into two halves, stored as the parallel "h" and "d" arrays.
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473("h"+i, h.toArray)
        c.method_71473("d"+i, l.toArray)
        // Heap values are read in key order, so slot j of every x array lines up with slot j of
        // "h" and "d".
        val (p1, p2) = v.map(x => ((heap0(x),heap1(x)),(heap2(x),heap3(x)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1

  override final given ComponentKey[Concrete] = RuneStorage653.key

private[mica] object RuneStorage653:
  val shift = RuneShift(653)
  given key: ComponentKey[RuneStorage653] = ComponentRegistry
    .getOrCreate(class_2960.method_60655("mica", "runes653"), classOf[RuneStorage653])
