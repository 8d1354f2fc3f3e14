/*
 * A per-world component that maps long keys to runes, alongside four long-to-int tables. readData
 * can empty all five maps first, then fills contents only when the stored "c" value equals the
 * companion's shift. It resolves each stored identifier through the rune registry. writeData
 * groups keys by rune and writes, per rune, its identifier parts, the halves of each key and the
 * four table values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.jdk.CollectionConverters.*

private[mica] case class RuneStorage545(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Lookups of absent keys return EmptyRune, never null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage545

  override def readData(c: class_11368): Unit = {
    // When "m" reads true, every map is emptied, so the load replaces the state instead of merging
    // into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // A stable-identifier pattern, so the branch runs only when the value equals shift; any other
    // value loads nothing.
    c.method_71425("c", -1) match {
      case RuneStorage545.shift =>
        (for {
          i <- 0L until RuneStorage545.shift
          k = c.method_71425(f"k$i", 0L)
          v = c.method_71424(f"v$i", 0)
          p = c.method_71428(f"p$v", emptyRuneKey.toString)
        } yield {
          (i, k, v, p)
        }) foreach {
          case (i, k, v, p) =>
            val t = class_2960.method_12829(p)
            // An identifier that fails to parse gives null, and its entry is skipped.
            if (t != null)
              contents.asScala(k) = byHavingRegistry.method_63535(t)
        }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // Groups keys by rune and drops the EmptyRune group: {1→A, 2→A, 3→EmptyRune} becomes {A→[1,
    // 2]}.
    val palette = (contents.asScala.groupMap(_._2)(_._1) - EmptyRune)

    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469(f"545$i", ns.method_12836())
      c.method_71469(f"p$i", ns.method_12832())
      // The two arrays stay index-aligned with v, one pair per key.
      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473(f"h$i", h.toArray)
      c.method_71473(f"d$i", l.toArray)

      val (p1, p2) = v
        .map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
        .unzip
          
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // A null table value is written as 0.
      c.method_71473(f"x${i}0", x0.toArray.map({ case null => 0 case x => x}))
      c.method_71473(f"x${i}1", x1.toArray.map({ case null => 0 case x => x}))
      c.method_71473(f"x${i}2", x2.toArray.map({ case null => 0 case x => x}))
      c.method_71473(f"x${i}3", x3.toArray.map({ case null => 0 case x => x}))
      
      i += 1
    }
  }

  final override given ComponentKey[Concrete] = RuneStorage545.key
}

private[mica] object RuneStorage545 {
  val shift = RuneShift(545)

  /**
   * The key is registered under the "mica" namespace as "runes545", and instances expose it
   * through their given.
   */
  final given key: ComponentKey[RuneStorage545] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes545"), classOf[RuneStorage545])
}
