/*
 * Holds a world's runes as a map from long keys to Rune values, plus four long-to-int maps, and
 * moves them to and from stored data. readData may first clear all five maps, then reads entries
 * only when the stored count matches shift. writeData groups keys by rune and writes one numbered
 * group per rune. The companion object holds the count constant and registers the component key.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs._
import net.minecraft._
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage132(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(), heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(), heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  import RuneStorage132.key

  // Absent keys read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage132

  final override given ComponentKey[Concrete] = key

  override def readData(c: class_11368): Unit = {
    // All five maps are cleared together; when this call returns false, entries just read are
    // merged into the existing ones.
    if(c.method_71433("m", true)) {
      contents.clear()
      heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    }
    // Only a count of exactly 132 is read; any other value, including the -1 default, reads
    // nothing.
    c.method_71425("c", -1L) match {
      case RuneStorage132.shift =>
        (0L until RuneStorage132.shift).map({ i =>
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          // The lookup key uses the stored v, not i, so entries may share one string; a missing
          // string falls back to emptyRuneKey.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }).foreach({ case (i, k, v, p) =>
          val t = class_2960.method_12829(p)
          // A null identifier skips the entry and leaves contents at k as it was.
          Option(t).foreach({ t =>
            contents(k) = byHavingRegistry[Rune].method_63535(t)
          })
        })
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // For example, {1→A, 2→A, 3→B} gives {A→[1,2], B→[3]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i: Int = 0
    palette.foreach({ case (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("132" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map({ x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map({ x => if (x == null) 0 else x.intValue }))
      c.method_71473("x" + i + "1", x1.toArray.map({ x => if (x == null) 0 else x.intValue }))
      c.method_71473("x" + i + "2", x2.toArray.map({ x => if (x == null) 0 else x.intValue }))
      c.method_71473("x" + i + "3", x3.toArray.map({ x => if (x == null) 0 else x.intValue }))
      // Each rune's keys share one suffix i, given in palette iteration order.
      i += 1
    })
  }
}

private[mica] object RuneStorage132 {
  import RuneShift.given

  /**
   * Used as both the required stored count and the number of indices read.
   */
  val shift: RuneShift.RuneShift = 132

  final given key: ComponentKey[RuneStorage132] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes132"), classOf[RuneStorage132])
}
