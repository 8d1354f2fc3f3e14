/*
 * Keeps a map from packed long positions to runes, plus four parallel long-to-int heap maps, and
 * moves them to and from a keyed store. readData may wipe all five maps, then fills only runes.
 * writeData groups positions by rune and stores each group as arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_1937
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs._

import RuneShift._

private[mica] case class RuneStorage394(
  override val world: class_1937,
  override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Absent positions read as EmptyRune rather than null, which writeData relies on to drop empty
  // entries by equality.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage394
  final override
    given ComponentKey[Concrete] = RuneStorage394.key

  override def readData(c: class_11368): Unit = {
    // The flag defaults to true, so the maps are cleared unless the input sets it to false.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    val n = c.method_71425("c", -1L)
    n match {
      // Only a stored count equal to shift (394) is read; the default -1 or any other value leaves
      // the maps unchanged.
      case RuneStorage394.shift =>
        val d = for (i <- 0l until RuneStorage394.shift) yield {
          val k = c.method_71425("k" + i, 0l)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }

        for ((i, k, v, p) <- d) {
          val t = class_2960.method_12829(p)
          // A null parse result is dropped by Option, so that entry is skipped.
          Option(t).foreach { t => contents(k) = byHavingRegistry[Rune].method_63535(t) }
        }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // one entry per rune: its id, the packed positions and their heap values
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("394" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => ((
        heap0(x),
        heap1(x),
      ), (
        heap2(x),
        heap3(x),
      ))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null values become 0, so each array stays index-aligned with the h and d arrays.
      c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
      i += 1
    }
  }
}
private[mica] object RuneStorage394 {
  /**
   * This is both the expected count tag and the number of entries readData reads.
   */
  val shift: RuneShift = 394

  final given key: ComponentKey[RuneStorage394] = ComponentRegistry
    .getOrCreate(
      class_2960.method_60655("mica", "runes394"),
      classOf[RuneStorage394],
    )
}
