/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side maps, and converts
 * them to and from numbered entries. Loading only accepts data whose "c" value equals shift, then
 * reads shift key/value/palette triples and resolves each palette string to a rune through the
 * registry. Saving writes one numbered block per rune, holding that rune's keys and their side-map
 * values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.quaroro.eu.pool.mica.Duck.*
import org.quaroro.eu.pool.mica.RuneShift.*

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage340
(
  val world: class_1937,
  val contents: Long2ObjectMap[Rune] = mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap,
  val heap1: Long2IntMap = new Long2IntOpenHashMap,
  val heap2: Long2IntMap = new Long2IntOpenHashMap,
  val heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
  // Absent keys read back as EmptyRune, which is why writeData can drop that rune from the
  // palette.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage340
  override given ComponentKey[Concrete] = RuneStorage340.key
  override def readData(c: class_11368): Unit =
    // A true result under "m" clears all five maps first; otherwise loaded entries are merged over
    // the existing ones.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // only the 340 layout is understood; anything else is ignored
    c.method_71425("c", -1L) match {
      case RuneStorage340.shift =>
        (0L until RuneStorage340.shift).map(i => {
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }).foreach { case (i, k, v, p) => for {
          // method_12829 may return null, so Option skips an unparsable palette string and leaves
          // that key unset.
          t <- Option(class_2960.method_12829(p))
        } {
          contents(k) = byHavingRegistry[Rune].method_63535(t)
        }
        }
      case _ => ()
    }

  override def writeData(c: class_11372): Unit = {
    // Inverts the map into rune to keys; e.g. {5->A, 9->A, 7->EmptyRune} gives {A->[5,9]}, so
    // block 0 holds two keys.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = byHavingRegistry.registryFor.method_10221(k)
      c.method_71469("340" + i, ns.method_12836())
      c.method_71469(s"p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h" + i, h.toArray)
      c.method_71473(s"d" + i, l.toArray)
      // The four side-map values for each key stay index-aligned with the h and d arrays.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473(s"x" + i + 0, x0.toArray.map { case null => 0
      case x => x.toInt
      })
      c.method_71473(s"x" + i + 1, x1.toArray.map { case null => 0
      case x => x.toInt
      })
      c.method_71473(s"x" + i + 2, x2.toArray.map { case null => 0
      case x => x.toInt
      })
      c.method_71473(s"x" + i + 3, x3.toArray.map { case null => 0
      case x => x.toInt
      })
      i = i + 1
    }
  }

object RuneStorage340:
  /**
   * Both the "c" value readData requires and the number of indexed entries it reads.
   */
  val shift: RuneShift = 340
  given key: ComponentKey[RuneStorage340] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes340"), classOf[RuneStorage340])
