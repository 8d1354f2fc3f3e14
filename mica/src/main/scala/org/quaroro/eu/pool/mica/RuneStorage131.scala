/*
 * Keeps a per-world map from long keys to Rune values, plus four long-to-int side tables, as a
 * component registered under its companion's key. readData may first clear every map, then fills
 * contents only when the stored count "c" equals shift. writeData groups contents by rune, drops
 * EmptyRune, and writes one numbered set of fields per remaining rune.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions._
import it.unimi.dsi.fastutil.longs._
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import Duck.*
import RuneShift.RuneShift

private[mica] case class RuneStorage131(world: class_1937,
                                        contents: Long2ObjectMap[Rune] = mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap,
                                        heap1: Long2IntMap = new Long2IntOpenHashMap,
                                        heap2: Long2IntMap = new Long2IntOpenHashMap,
                                        heap3: Long2IntMap = new Long2IntOpenHashMap)
  extends AbstractRuneStorage {

  // Lookups for absent keys then yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage131
  final override given ComponentKey[Concrete] = RuneStorage131.key

  override def readData(c: class_11368): Unit = {
    // When this flag is true, the read replaces all prior state, including the four heaps.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear() ; heap1.clear() ; heap2.clear() ; heap3.clear()
    }

    // any other stored size reads nothing
    c.method_71425("c", -1) match {
      // Matches the stable identifier shift, so only a stored count of 131 reads entries 0 to 130.
      case RuneStorage131.shift =>
        (0L)
          .until(RuneStorage131.shift)
          .map(i => {
            // readData key
            val k = c.method_71425("k" + i, 0)
            // readData value
            val v = c.method_71424("v" + i, 0)
            // readData data
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          })
          .foreach { case (i, k, v, p) =>
            // A null parse result skips the entry, so one bad id leaves the other entries loaded.
            Option(class_2960.method_12829(p))
              .foreach { r =>
                // The Int key k widens to Long here.
                contents.update(k, byHavingRegistry[Rune].method_63535(r))
              }
          }
      case _ =>
    }
  }

  override def writeData(c: class_11372): Unit = {
    // Each group pairs a rune with all its keys; entries explicitly holding EmptyRune are dropped.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // i numbers the groups, giving each group's fields a shared suffix.
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = (registryFor(byHavingRegistry[Rune])).method_10221(k)
      c.method_71469("131" + i.toString, ns.method_12836)
      c.method_71469("p" + i.toString, ns.method_12832)
      // Splits each key into two halves, kept in the same order as v.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i.toString, h.toArray)
      c.method_71473("d" + i.toString, l.toArray)
      // Reads each heap per key, keeping index j of every x array aligned with index j of h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // absent heap entries come back as null and are stored as 0
      c.method_71473("x" + i.toString + "0", x0.toArray.map(x => if(x == null) 0 else x.intValue))
      c.method_71473("x" + i.toString + "1", x1.toArray.map(x => if(x == null) 0 else x.intValue))
      c.method_71473("x" + i.toString + "2", x2.toArray.map(x => if(x == null) 0 else x.intValue))
      c.method_71473("x" + i.toString + "3", x3.toArray.map(x => if(x == null) 0 else x.intValue))
      i += 1
    }
  }
}

private[mica] object RuneStorage131 {
  /**
   * The only count value readData accepts.
   */
  val shift: RuneShift = 131

  final given key: ComponentKey[RuneStorage131] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes131"), classOf[RuneStorage131])
}
