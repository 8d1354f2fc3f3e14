/*
 * Stores a per-world map from long keys to Rune values, plus four long-to-int side tables, as a
 * component registered under the companion's key. readData can clear all maps, then refills
 * contents from indexed k/v/p entries, but only when the stored "c" value equals shift. writeData
 * groups keys by rune and writes one indexed block per rune: the rune id parts, the split keys and
 * the four side-table values for each key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import RuneShift.*

private[mica] case class RuneStorage365(val world: class_1937,
                                        val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        val heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // missing positions read back as the empty rune
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage365
  final override given ComponentKey[Concrete] = RuneStorage365.key

  override def readData(c: class_11368): Unit = {
    // The "m" flag defaults to true, so an absent flag also wipes all five maps before reading.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Entries are read only when "c" matches shift; any other value leaves the maps as they are
    // after the optional clear.
    val version = c.method_71425("c", -1L)

    version match {
      case RuneStorage365.shift =>
        for
           i <- 0L until RuneStorage365.shift
           k  = c.method_71425(s"k${i}", 0L)
           v  = c.method_71424(s"v${i}", 0)
           // The palette string is looked up by the value v, not by i, so several entries can
           // share one string; a missing one falls back to the empty rune's key.
           p  = c.method_71428(s"p${v}", emptyRuneKey.toString)
        do {
          // Option drops a null parse result, so an unparsable string skips that entry.
          Option(class_2960.method_12829(p)).
            foreach { r =>
              contents.update(k, byHavingRegistry[Rune].method_63535(r))
            }
        }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // For example, contents {5→A, 9→A, 7→B} becomes A→[5, 9], B→[7]; EmptyRune is removed so it is
    // never written.
    val palette: Map[Rune, collection.mutable.Iterable[java.lang.Long]] =
      contents.
        groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    for (k, v) <- palette do {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)

      c.method_71469("365" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      // unpackLong splits each key into two parts, written as the parallel arrays h and d.
      val (h, l) = v.map(unpackLong).unzip

      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)

      // Iterating the same v keeps the x arrays aligned with h and d; a key absent from a side
      // table yields that map's default return value.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
}

private[mica] object RuneStorage365 {
  /**
   * Serves both as the expected "c" value and as the entry count in readData.
   */
  val shift: RuneShift = RuneShift(365)
  given key: ComponentKey[RuneStorage365] =
    ComponentRegistry.
      getOrCreate(
        class_2960.method_60655("mica", "runes365"),
        classOf[RuneStorage365])
}
