/*
 * Keeps, per world, a map from long keys to runes plus four parallel int maps, and moves them
 * through read and write views as a component. readData may clear everything first, then loads 734
 * key/index entries only when the stored count matches. writeData groups keys by rune and writes
 * each rune's id with its split keys and four int values per key.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions._

import Duck.mkMap
import RuneShift._

private[mica] case class RuneStorage734(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage734
  // Absent keys read back as EmptyRune rather than null, so missing and empty entries are treated
  // alike.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // Clearing happens only when "m" reads true (its fallback), so false merges loaded entries
    // over existing ones.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // any count other than 734 reads nothing
    c.method_71425("c", -1L) match {
      case RuneStorage734.shift =>
        for {
          i <- 0L until RuneStorage734.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          // The name is found through the value index v, not i. A name that fails to parse gives
          // null and is skipped.
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        } {
          val t = class_2960.method_12829(p)
          Option(t) foreach { r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        }
      case _ => ()
    }
  end readData

  override def writeData(c: class_11372): Unit =
    // For example, {1→A, 2→A, 3→B, 4→EmptyRune} becomes {A→[1,2], B→[3]}, so empty runes are never
    // written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette foreach { (k, v) =>
      val ns = registryFor(using byHavingRegistry).method_10221(k)
      c.method_71469(s"734$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // The four heap values of each key are read together, so the four arrays stay index-aligned
      // with h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  end writeData

  final override lazy given ComponentKey[Concrete] = RuneStorage734.key

end RuneStorage734

private[mica] object RuneStorage734:
  val shift: RuneShift = 734
  final lazy given key: ComponentKey[RuneStorage734] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes734"), classOf[RuneStorage734])
