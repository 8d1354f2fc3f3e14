/*
 * Keeps a per-world map from packed long positions to runes, plus four long-to-int side tables,
 * and moves that data to and from saved data as a component registered under mica:runes749.
 * Reading can clear every map first. It then restores entries only when the stored count matches
 * shift. Writing groups positions by rune and emits one numbered block of keys per rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage749 {
  val shift: RuneShift.RuneShift = RuneShift(749)

  given key: ComponentKey[RuneStorage749] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes749"), classOf[RuneStorage749])
}

private[mica] case class RuneStorage749(
  val world: class_1937,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Looking up an absent position yields EmptyRune rather than null, which is also why writeData
  // drops EmptyRune from its palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage749

  override def readData(c: class_11368): Unit = {
    // The "m" flag defaults to true, so data without it replaces the current contents; false
    // merges the read entries into what is already held.
    val m: Boolean = c.method_71433("m", true)
    if (m) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Only a stored count of exactly 749 is handled; any other value, including the -1 default,
    // reads nothing.
    c.method_71425("c", -1) match {
      case RuneStorage749.shift =>
        for {
          (i, k, v, p) <- (0L until RuneStorage749.shift).map { (i) =>
            val k: Long = c.method_71425("k" + i, 0)
            val v: Int = c.method_71424("v" + i, 0)
            // The rune id is looked up using the value read under "v"+i as its index, and falls
            // back to the empty rune's key when absent.
            val p: String = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          }: @unchecked
          // An id that fails to parse yields null, which Option turns into a skipped entry.
          rk <- Option(class_2960.method_12829(p))
        } {
          contents(k) = summon[HasRegistry[Rune]].method_63535(rk)
        }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // positions grouped by the rune stored at them
    val palette: Map[Rune, scala.collection.mutable.Iterable[java.lang.Long]] = contents.groupMap(_._2)(_._1) - EmptyRune
    locally {
      var i = 0
      // i numbers the rune blocks in the palette's iteration order, so block indices run densely
      // from 0.
      for ((k, v) <- palette) {
        val ns = registryFor(summon[HasRegistry[Rune]]).method_10221(k)
        c.method_71469("749" + i, ns.method_12836())
        c.method_71469(s"p" + i, ns.method_12832())
        // unpackLong splits each position into a pair stored as parallel "h" and "d" arrays; the
        // four "x" arrays below follow the same position order.
        val (h, l) = v.map(unpackLong(_)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        // A position missing from a heap map reads as that map's default return value.
        val (p1, p2) = v.map { (x) =>
          (
            (heap0(x), heap1(x)),
            (heap2(x), heap3(x)),
          )
        }.unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // The casts unbox the values collected from the heap maps into Int arrays for the writer.
        c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1
      }
    }
  }

  override given ComponentKey[Concrete] = RuneStorage749.key
}
