/*
 * Holds runes under long keys, plus four long-to-int side tables, and moves them to and from saved
 * data through a component key. readData can clear everything and then loads indexed entries only
 * when the stored count matches shift. writeData groups keys by rune, drops EmptyRune and writes
 * one numbered block per rune.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Duck.mkMap
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.class_1937
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage112 (
  world: class_1937,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {

  // Lookups of absent keys yield EmptyRune, not null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage112

  final override given ComponentKey[Concrete] = RuneStorage112.key

  override def readData(c: class_11368): Unit =  {
    // Clearing runs when "m" is true or absent, so the read replaces the maps; with false, loaded
    // entries go on top of the existing ones.
    if c.method_71433("m", true) then {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // Entries load only when "c" equals shift (112). A missing "c" reads as -1, so nothing loads.
    c.method_71425("c", -1L) match {
      case RuneStorage112.shift => {
        (0L until RuneStorage112.shift).map(i => {
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          // The identifier comes from the v-th "p" string, so several keys can share one
          // identifier.
          val p = c.method_71428("p" + v , emptyRuneKey.toString())
  
          (i,k,v,p)
        }).foreach((i,k,v,p) => {
          val t = class_2960.method_12829(p)
          // A null parse result skips this index and leaves any earlier value for k.
          Option(t) foreach {r =>
            contents.update(k, byHavingRegistry[Rune].method_63535(r))
          }
        })
      }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // Inverts contents into rune to keys; for example {5->A, 9->A, 7->EmptyRune} becomes
    // {A->[5,9]}.
    val palette = contents
      .groupMap {_(1)} {_(0)} - EmptyRune

    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469( "112" + i, ns.method_12836())
      c.method_71469( "p" + i, ns.method_12832())

      // unpackLong splits each key into two ints, kept as parallel arrays h and d.
      val (h,l) = v.map{unpackLong(_)}.unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // The side tables are read in the same key order as h and d, so index j of every array in a
      // block describes one key.
      val (p1,p2) = (v.map {x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }).unzip
      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1
    }
  }
}

private[mica] object RuneStorage112 {
  val shift: RuneShift = 112

  final given key: ComponentKey[RuneStorage112] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes112"),
    classOf[RuneStorage112]
  )
}
