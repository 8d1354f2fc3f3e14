/*
 * Stores Runes by long key alongside four long-to-int side maps, and moves them through read and
 * write views. readData may clear all five maps, then loads indexed entries whose names resolve
 * through the Rune registry. writeData groups keys by Rune, drops EmptyRune, and writes one
 * numbered block per Rune with its name parts, split keys and side-map values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions._
import Duck._

import RuneShift._

import net.minecraft._
import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.ladysnake.cca.api.v3.component.ComponentKey

private[mica] case class RuneStorage127
  ( world	: World
  , contents	: Long2ObjectMap[Rune] = mkMap()
  , heap0	: Long2IntMap = new Long2IntOpenHashMap()
  , heap1	: Long2IntMap = new Long2IntOpenHashMap()
  , heap2	: Long2IntMap = new Long2IntOpenHashMap()
  , heap3	: Long2IntMap = new Long2IntOpenHashMap()
  ) extends AbstractRuneStorage {
  override type Concrete = RuneStorage127

  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  /**
   * The "m" flag defaults to true, so a view without it also clears every map before reading.
   */
  override def readData(c: ReadView) =
    { if (c.method_71433("m", true))
      { // "m" set: drop the current state before reading
        contents.clear()
        heap0.clear()
        heap1.clear()
        heap2.clear()
        heap3.clear()
      }
      val count = c.method_71425("c", -1l)
      // Entries load only when "c" equals shift; any other count, including the -1 read when "c"
      // is missing, loads nothing.
      count match
      { case RuneStorage127.shift =>
             { (0l until RuneStorage127.shift)
             . map
               { i =>
                   val k = c.method_71425("k" + i, 0l)
                   val v = c.method_71424("v" + i, 0	 )
                   // The name key uses the read value v, not the index i, so entries with equal v
                   // share one name.
                   val p = c.method_71428("p" + v, emptyRuneKey.toString)
                   (i, k, v, p)
                 }
             . foreach
               { case (i, k, v, p) =>
                   // A type pattern never matches null, so a name yielding no class_2960 leaves
                   // that key unset.
                   class_2960.method_12829(p) match
                   { case r: class_2960 =>
                       { contents(k) = summon[HasRegistry[Rune]].method_63535(r)
                       }
                     case _ =>
                   }
               }
            }
        case _ =>
      }
    }

  override def writeData(c: WriteView) = {
    val palette =
      // Inverts the map to Rune → keys, e.g. {1→A, 2→A, 3→B} gives A→[1,2], B→[3].
      contents
      . groupMap(_._2)(_._1) - EmptyRune
    {
      var i = 0
      palette.foreach
        { case (k, v) =>
          { import compiletime.asMatchable
            val ns = registryFor[Rune].method_10221(k.asMatchable)
            c.method_71469("127"	  + i, ns.method_12836())
            c.method_71469("p"		  + i, ns.method_12832())
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h"     + i, h.toArray)
            c.method_71473("d"     + i, l.toArray)
            // The four side-map values per key go out as separate arrays in the same order as h
            // and d, with null written as 0.
            val (p1, p2)   = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1)   = p1.unzip
            val (x2, x3)   = p2.unzip
            c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x))
            c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x))
            c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x))
            c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x))
            i = 1 + i
          }
      }
    }
  }

  final override given ComponentKey[Concrete] = RuneStorage127.key
}

private[mica] object RuneStorage127
{ val shift: RuneShift = RuneShift(127)
  /**
   * getOrCreate returns the key already registered under this id, so every instance hands out the
   * same key.
   */
  final given key: ComponentKey[RuneStorage127] =
    ComponentRegistry getOrCreate
    ( class_2960 method_60655 ("mica", "runes127")
    , classOf[RuneStorage127] )
}
