/*
 * Holds a per-world table from long keys to Rune values, plus four long-to-int side tables, and
 * saves it as the component registered under runes187. Reading may first clear all five maps. It
 * then fills contents only when the value stored under c equals 187, resolving each entry's
 * identifier through the Rune registry. Writing groups keys by rune and skips EmptyRune. For each
 * group it writes the rune's identifier, the keys split by unpackLong and each key's four heap
 * values, all suffixed with a running group index.
 */
package org.quaroro.eu.pool.mica
import org.ladysnake.cca.api.v3.component.ComponentKey
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.world.World
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import scala.util.chaining.given
import RuneShift.RuneShift
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private[mica] case class RuneStorage187(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Looking up a missing key returns EmptyRune instead of null, and writeData relies on this to
  // drop unset slots.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage187
  override def readData(c: ReadView): Unit = {
    if (c.method_71433("m", true)) {
      contents.clear()

      heap0.clear();
      heap1.clear();
      heap2.clear();
      heap3.clear()
    }
    // Only a stored count equal to shift (187) matches this pattern; any other value, including
    // the -1 default, falls to the default case and reads nothing.
    c.method_71425("c", -1).pipe { case RuneStorage187.shift =>
      (0L until RuneStorage187.shift)
        .map { i =>
          val k = c.method_71425(s"k$i", 0)
          val v = c.method_71424(s"v$i", 0)
          // The identifier key is built from v, not i. When it is absent, the text of emptyRuneKey
          // is used.
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        }
        .foreach { case (i, k, v, p) =>
          class_2960.method_12829(p).pipe { t =>
            // A null parse result is dropped, so that k keeps its previous value.
            Option(t)
              .foreach(r =>
                contents(k) = byHavingRegistry[Rune].method_63535(r)
              )
          }
        }
      case _ => ()
    }
  }
  override def writeData(c: WriteView): Unit = {
    // This inverts the map to rune -> keys, so {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}.
    contents
      .groupMap(_._2)(_._1)
      .pipe { _.-(EmptyRune) }
      .pipe { x =>
        // Each rune group gets its own suffix, following the map's iteration order.
        var i = 0
        x.foreach { case (k, v) =>
          registryFor[Rune]
            .pipe(_.method_10221(k))
            .tap(ns => c.method_71469(s"187$i", ns.method_12836()))
            .tap(ns => c.method_71469(s"p$i", ns.method_12832()))

          // The two halves of each unpacked key go to h and d at matching positions, in the order
          // of v.
          v.map { x => x.unpackLong }.unzip.pipe { case (h, l) =>
            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", l.toArray)
          }

          // missing heap entries are written as 0
          v.map { x =>
            ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
          }.unzip.pipe { case (p1, p2) =>
            p1.unzip.pipe { case (x0, x1) =>
              c.method_71473(s"x${i}0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
              c.method_71473(s"x${i}1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
            }
            p2.unzip.pipe { case (x2, x3) =>
              c.method_71473(s"x${i}2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
              c.method_71473(s"x${i}3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
            }
          }
          i += 1
        }
      }
  }
  /**
   * This supplies the companion's registered key for this component type.
   */
  override given ComponentKey[Concrete] = RuneStorage187.key
}

private[mica] object RuneStorage187 {
  val shift: RuneShift = 187
  given key: ComponentKey[RuneStorage187] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes187"),
      classOf[RuneStorage187]
    )
}
