/*
 * Keeps a per-world map from packed long positions to runes, plus four parallel int maps keyed by
 * the same positions, as a component registered under a fixed key. The maps are read from and
 * written to the world's saved data. Writing groups positions by rune into a numbered palette,
 * with one set of arrays per rune. Reading can clear every map first, then fills contents only
 * when the stored count matches the shift.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.*
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage212 {
  /**
   * Serves both as the count value readData expects under "c" and as the number of entries it
   * reads.
   */
  val shift: RuneShift = 212

  given key: ComponentKey[RuneStorage212] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes212"), classOf[RuneStorage212])
}

private[mica] case class RuneStorage212(override val world: World,
                                        override val contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
                                        override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        override val heap3: Long2IntMap = new Long2IntOpenHashMap())
  extends AbstractRuneStorage {
  override type Concrete = RuneStorage212

  override given ComponentKey[Concrete] = RuneStorage212.key

  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    if(c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // A missing "c" gives -1, so any value other than 212 leaves the maps as they are after the
    // optional clear.
    c.method_71425("c", -1) match {
      case RuneStorage212.shift => for {
        (i, k, v, p) <- (0L until RuneStorage212.shift).map(i => {
          val k = c.method_71425(s"k$i", 0L)
          val v = c.method_71424(s"v$i", 0)
          // The entry's v picks the palette slot to read; a missing slot falls back to the empty
          // rune key.
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        })
        // Option turns a null id into None, which skips that entry.
        r <- Option(class_2960.method_12829(p))
      } {
        contents(k) = byHavingRegistry[Rune].method_63535(r)
      }
      case _ =>
    }
  }

  override def writeData(c: WriteView): Unit = {
    // For example, {1 -> A, 2 -> A, 3 -> B} becomes {A -> [1, 2], B -> [3]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune // there's no need to store the empty runes
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"212$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // contents
      v.map(unpackLong).unzip match {case (h, l) =>
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)
      }
      // heap values per position, missing ones written as 0
      v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip match {case (p1, p2) =>
        p1.unzip match {case (x0, x1) =>
          c.method_71473(s"x${i}0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
          c.method_71473(s"x${i}1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
        }
        p2.unzip match {case (x2, x3) =>
          c.method_71473(s"x${i}2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
          c.method_71473(s"x${i}3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
        }
      }
      // Palette index advances once per rune, so keys run p0, p1 and so on.
      i += 1
    }
  }
}
