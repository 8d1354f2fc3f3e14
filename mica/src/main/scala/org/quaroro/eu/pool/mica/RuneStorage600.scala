/*
 * Keeps a per-world map from packed long positions to runes, plus four long-to-int maps, and moves
 * them to and from component save data. readData optionally clears every map, then loads 600
 * indexed position and palette entries only when the stored "c" count equals shift. writeData
 * groups positions by rune into a palette and writes each rune's id, its positions and their four
 * heap values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.class_2960

import scala.collection.convert.ImplicitConversions.`map AsScala`

import RuneShift.RuneShift
import scala.util.chaining.given
import Duck.mkMap

private[mica] case class RuneStorage600(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage600
  final override given ComponentKey[Concrete] = RuneStorage600.key
  // Absent positions then read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any other stored count, including the -1 default when "c" is absent, loads nothing.
    c.method_71425("c", -1) match {
      case RuneStorage600.shift =>
        for {
          i <- 0L until RuneStorage600.shift
          k: Long = c.method_71425("k" + i, 0)
          v: Int = c.method_71424("v" + i, 0)
          // A missing "k" or "v" entry defaults to 0, so that entry reads palette name "p0"; a
          // null parse result becomes None and leaves the position unchanged.
          p: String = c.method_71428("p" + v, emptyRuneKey.toString())
        } {
          class_2960.method_12829(p) pipe Option.apply foreach {r =>
            contents(k) = byHavingRegistry[Rune] method_63535 r
          }
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // one palette entry per distinct rune, holding every position that carries it
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]) method_10221 k
      c.method_71469("600" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Each position maps to ((heap0, heap1), (heap2, heap3)), and the unzips below split these
      // into four arrays in the same position order as the h and d arrays.
      val (p1, p2) = v.map(x => heap0(x) -> heap1(x) -> (heap2(x) -> heap3(x))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null boxed heap values are written as 0.
      c.method_71473("x" + i + "0", x0.toArray map { case null => 0; case x => x})
      c.method_71473("x" + i + "1", x1.toArray map { case null => 0; case x => x})
      c.method_71473("x" + i + "2", x2.toArray map { case null => 0; case x => x})
      c.method_71473("x" + i + "3", x3.toArray map { case null => 0; case x => x})
      i += 1
    }
  }
}
private[mica] object RuneStorage600 {
  val shift: RuneShift = 600
  /**
   * Registers the component under the id mica:runes600.
   */
  final given key: ComponentKey[RuneStorage600] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes600"), classOf[RuneStorage600])
}
