/*
 * Stores a world's runes keyed by long positions, alongside four long-to-int side maps, and moves
 * them to and from saved data. writeData groups positions by rune and, for each rune other than
 * EmptyRune, writes its id parts, the split position keys and the four side-map values under
 * slot-indexed names. readData may first clear every map, then reads indexed k, v and p entries
 * only when the stored "c" value equals shift.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Duck.mkMap

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage474(
                                         world: class_1937,
                                         contents: Long2ObjectMap[Rune] = mkMap(),
                                         heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                         heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                         heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                         heap3: Long2IntMap = new Long2IntOpenHashMap(),
                                       ) extends AbstractRuneStorage {
  // Absent keys read back as EmptyRune, which writeData then drops from the palette.
  locally{ contents.defaultReturnValue(EmptyRune) }

  override type Concrete = RuneStorage474
  import RuneStorage474.key

  final override given ComponentKey[Concrete] = key

  override def readData(c: class_11368): Unit = {
    // The flag defaults to true, so a read replaces current contents unless "m" is stored as
    // false.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // The -1 default never equals shift (474), so data without "c" loads nothing.
    c.method_71425("c", -1L) match {
      case RuneStorage474.shift =>
        for {
          i <- 0L until RuneStorage474.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          // p is looked up by v, so several k entries can share one id string; a missing one falls
          // back to emptyRuneKey.
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        } {
          // Option skips a null parse, leaving that key unchanged.
          Option(class_2960.method_12829(p)).foreach { r =>
            contents.update(k, byHavingRegistry.method_63535(r))
          }
        }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // For example, positions 5 and 9 both holding rune A give A -> [5, 9].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { (k, v) =>
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469(s"474${i}", ns.method_12836)
      c.method_71469(s"p${i}", ns.method_12832)

      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)

      // The four side-map values per position stay in the same order as the h and d arrays.
      val (p1, p2) = v.map{x => ((heap0.apply(x), heap1.apply(x)), (heap2.apply(x), heap3.apply(x)))}.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries come back as null and are stored as 0
      c.method_71473(s"x${i}0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if (x == null) 0 else x.intValue))

      // Slots run 0 to n-1, one per rune.
      i += 1
    }
  }
}

private[mica] object RuneStorage474 {
  val shift: RuneShift.RuneShift = 474
  given key: ComponentKey[RuneStorage474] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes474"), classOf[RuneStorage474])
}
