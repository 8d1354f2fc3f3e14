/*
 * Holds a per-world map from long keys to Rune values, plus four long-to-int maps, and moves them
 * to and from the objects passed to readData and writeData. readData may first clear all five
 * maps, then loads entries only when the stored "c" value equals the shift 472. writeData groups
 * keys by rune and writes each rune's id with its keys and heap values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

import RuneShift.RuneShift

private [mica] object RuneStorage472 {
  val shift: RuneShift = 472
  given key: ComponentKey[RuneStorage472] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes472"),
      classOf[RuneStorage472]
    )
}
private [mica] case class RuneStorage472(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage472

  override def readData(c: class_11368): Unit = {
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any other "c" value, including the -1 default, leaves the maps as they are after the
    // optional clear.
    c.method_71425("c", -1L) match {
      case RuneStorage472.shift =>
        for {
          (_, k, _, p) <- (0L until RuneStorage472.shift).map { i =>
            val k:  Long = c.method_71425("k" + i, 0L)
            val v:  Int  = c.method_71424("v" + i, 0)
            val p:  String = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          }
          r <- Option(class_2960.method_12829(p))
        } contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // Inverts contents, so {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}; EmptyRune is removed and
    // never written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("472" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // unpackLong splits each key into two parts, kept in key order.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) =
        // Heap values follow the same key order, so index j of each x array matches index j of h
        // and d.
        v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473("x" + i + 0, x0.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + 1, x1.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + 2, x2.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + 3, x3.toArray.map(x => if (x == null) 0 else x.intValue))
      i += 1
    }
  }

  override given ComponentKey[Concrete] = RuneStorage472.key
}
