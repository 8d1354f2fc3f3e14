/*
 * Holds, for one world, a map from packed long positions to runes and four int maps keyed by the
 * same positions, and moves them to and from saved data. writeData groups positions by rune and
 * writes each rune's identifier with per-position arrays. readData may clear all five maps, then
 * reads entries back only when a count field equals shift.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.{ ComponentKey, ComponentRegistry }
import net.minecraft.world
import net.minecraft
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil
import minecraft.storage.{ReadView,WriteView}
import fastutil.longs.{Long2ObjectMap,Long2IntMap,Long2IntOpenHashMap}

private [mica] case class RuneStorage121 
 (world: minecraft.world.World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage {

  // Lookups of an absent position return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage121 

  override final given ComponentKey[Concrete] = RuneStorage121.key

  override def readData(c: ReadView) = {
    // The flag defaults to true, so data without "m" replaces all five maps rather than merging
    // into them.
    if (c.method_71433("m", true)) {
      contents.clear();
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    c.method_71425("c", -1) match {
      case RuneStorage121.shift => {
        var i = 0L
        // Runs exactly shift (121) times; an identifier string that fails to parse skips that
        // entry.
        while (i < RuneStorage121.shift) {
          val k = c.method_71425("k"+i, 0)
          val v = c.method_71424("v"+i, 0)
          val p = c.method_71428("p"+v, emptyRuneKey.toString)
          val t = class_2960.method_12829(p)
          if (t != null)
            contents.put(k, byHavingRegistry[Rune].method_63535(t))
          i += 1
        }
      }
      case _ => ()
    }
  }

  override def writeData(c: WriteView) = {
    val palette =  
      // Inverts contents into rune to positions, e.g. {a->R, b->R, c->S} gives {R->[a,b], S->[c]},
      // then drops EmptyRune.
      contents
        .groupMap{_._2}{_._1}
        - EmptyRune

    var i = 0 
    palette.foreach{case (k,v) => 
      val ns = registryFor[Rune].method_10221(k) 
      // The key is shift's digits followed by i, so index 0 writes "1210".
      c.method_71469(""+RuneStorage121.shift+i, ns.method_12836())
      c.method_71469("p"+i, ns.method_12832())

      // unpackLong splits each position into two ints, kept as parallel arrays in the order of v.
      val (h,l) = v .map (unpackLong) .unzip
      c method_71473 ("h"+i, h.toArray)
      c method_71473 ("d"+i, l.toArray)

      val (p1,p2) = v .map {x => (
        (heap0(x), heap1(x)),
        (heap2(x), heap3(x))
      ) } .unzip
      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip
      // heap values missing for a position are written as 0
      c method_71473 ("x"+i+"0", x0.toArray.map { case null => 0 case i => i })
      c method_71473 ("x"+i+"1", x1.toArray.map { case null => 0 case i => i })
      c method_71473 ("x"+i+"2", x2.toArray.map { case null => 0 case i => i })
      c method_71473 ("x"+i+"3", x3.toArray.map { case null => 0 case i => i })
      i +=1
    }

  }

}

private [mica] object RuneStorage121 {
  // Used as the expected count marker, the read loop bound and the namespace key prefix.
  val shift: RuneShift.RuneShift = 121
  final given key: ComponentKey[RuneStorage121] = 
      ComponentRegistry getOrCreate (
      class_2960 method_60655 ("mica", "runes121"), 
      classOf[RuneStorage121] )

}
