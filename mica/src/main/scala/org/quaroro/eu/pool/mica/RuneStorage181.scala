/*
 * Keeps runes keyed by long positions, with four parallel int maps, and moves them to and from
 * component data. readData may clear every map, then fills contents only when the stored "c" value
 * equals shift, looking each rune up by a stored identifier. writeData groups positions by rune
 * and writes, for each rune, its identifier parts, each position split in two halves, and the four
 * heap values per position, all under keys suffixed with the rune's index.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.class_2960
import net.minecraft.class_1937
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372

import RuneShift.*

private[mica] case class RuneStorage181 (
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap (),
  heap1: Long2IntMap = new Long2IntOpenHashMap (),
  heap2: Long2IntMap = new Long2IntOpenHashMap (),
  heap3: Long2IntMap = new Long2IntOpenHashMap ()
)
extends AbstractRuneStorage {
  import scala.collection.convert.ImplicitConversions.given
  // Absent positions read as EmptyRune rather than null, and writeData drops that rune from its
  // palette.
  contents defaultReturnValue EmptyRune
  override type Concrete = RuneStorage181
  override given ComponentKey [Concrete] = RuneStorage181.key
  
  override def readData (c: class_11368) : Unit = {
    // The flag defaults to true, so data without it replaces the current state; when false, loaded
    // entries are added to what is already held.
    if (c method_71433 ("m", true)) {
      contents.clear ()
      heap0.clear ()
      heap1.clear ()
      heap2.clear ()
      heap3.clear ()
    }
    // Any value other than shift, including the default -1, loads nothing.
    c method_71425 ("c", -1) match {
      case RuneStorage181.shift =>
        0L.until (RuneStorage181.shift)
        .map { i =>
          val k = c method_71425 ("k" + i, 0)
          val v = c method_71424 ("v" + i, 0)
          val p = c method_71428 ("p" + v, emptyRuneKey .toString)
          (i, k, v, p)
        }
        .foreach { (_, k, v, p) =>
          val t = class_2960 method_12829 p
          // A null parse result is skipped rather than stored.
          Option (t).foreach { (r) =>
            contents update (k, (byHavingRegistry [Rune] method_63535 r))
          }
        }
      case _ => ()
    }
  }
  
  override def writeData (c: class_11372) : Unit = {
    // positions grouped by the rune stored at them
    val palette = contents.groupMap (_._2) (_._1) - EmptyRune
    // Keys get the rune's index, so the second rune writes "p1", "h1", "d1" and "x10" to "x13".
    var i = 0
    palette foreach { (k, v) =>
      val ns = (registryFor [Rune] method_10221 k)
      c method_71469 ("181" + i, ns.method_12836)
      c method_71469 ("p" + i, ns.method_12832)
      // unpackLong splits each position into two values, stored as parallel arrays.
      val (h, l) = v.map (unpackLong (_)).unzip
      c method_71473 ("h" + i, h.toArray)
      c method_71473 ("d" + i, l.toArray)
      val (p1, p2) = v.map { i => ((heap0 (i), heap1 (i)), (heap2 (i), heap3 (i))) }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      
      // Null values are written as 0.
      c method_71473 ("x" + i + "0", x0.toArray.map [Int] { x => if (x == null) 0 else x })
      c method_71473 ("x" + i + "1", x1.toArray.map [Int] { x => if (x == null) 0 else x })
      c method_71473 ("x" + i + "2", x2.toArray.map [Int] { x => if (x == null) 0 else x })
      c method_71473 ("x" + i + "3", x3.toArray.map [Int] { x => if (x == null) 0 else x })
      i = i + 1
    }
  }
}
private[mica] object RuneStorage181 {
  import RuneShift.given
  val shift: RuneShift = 181
  given key: ComponentKey [RuneStorage181] =
    // Registers or fetches the component under the id "mica:runes181".
    ComponentRegistry getOrCreate (class_2960 method_60655 ("mica", "runes181"), classOf [RuneStorage181])
  
}
