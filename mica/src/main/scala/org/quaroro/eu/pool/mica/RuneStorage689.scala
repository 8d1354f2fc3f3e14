/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side maps, and moves them
 * to and from a keyed data container. readData can first clear everything, then loads entries only
 * when the container's tag equals the companion's shift, resolving each stored identifier through
 * the registry. writeData groups keys by rune and writes, for each non-empty rune, its identifier,
 * its unpacked keys and the four side-map values at those keys as parallel arrays. The companion
 * supplies the shift value and the component key for this storage.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs._

import RuneShift._

private[mica] case class RuneStorage689(world: class_1937,
                                        val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        val heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap3: Long2IntMap = new Long2IntOpenHashMap())
    extends AbstractRuneStorage {
  // Absent keys read back as EmptyRune instead of null, which is also why writeData removes
  // EmptyRune from its palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit = {
    // A true result clears all five maps together so contents and side maps stay in step;
    // otherwise loaded entries are added over existing ones.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // only data tagged with this storage's shift is accepted
    c.method_71425("c", -1L) match {
      case RuneStorage689.shift =>
        for {
          i <- 0L until RuneStorage689.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        } {
          // A null parse result becomes None through Option, so that entry is skipped rather than
          // stored.
          Option(class_2960.method_12829(p)).foreach(r =>
            contents(k) = byHavingRegistry.method_63535(r))
        }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // Inverts contents into rune to keys and drops EmptyRune, e.g. {1->A, 2->A, 3->B} becomes
    // A->[1,2], B->[3]; each rune gets its own index i.
    val palette = (contents.groupMap((_, v) => v)((k, _) => k) - EmptyRune)
    locally {
      var i = 0;
      for ((k, v) <- palette) {
        val ns = registryFor(byHavingRegistry).method_10221(k)
        c.method_71469("689" + i, ns.method_12836)
        c.method_71469("p" + i, ns.method_12832)

        val (h, l) = v.map(x => unpackLong(x)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)

        // Side-map values are taken in the same key order as the unpacked keys, so all arrays for
        // one rune line up by position.
        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip

        val (x0, x1) = p1.unzip
        c.method_71473("x" + i + "0", x0.toArray.map(x => if (null == x) 0 else x))
        c.method_71473("x" + i + "1", x1.toArray.map(x => if (null == x) 0 else x))

        val (x2, x3) = p2.unzip
        c.method_71473("x" + i + "2", x2.toArray.map(x => if (null == x) 0 else x))
        c.method_71473("x" + i + "3", x3.toArray.map(x => if (null == x) 0 else x))

        // -~i == i + 1
        i = -(~i);
      }
    }
  }

  override type Concrete = RuneStorage689

  final override lazy given ComponentKey[Concrete] = RuneStorage689.key
}

private[mica] object RuneStorage689 {
  val shift: RuneShift = 689

  /**
   * Being lazy, the key is fetched on first use; getOrCreate returns the same key for the same id.
   */
  final lazy given key: ComponentKey[RuneStorage689] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes689"),
      classOf[RuneStorage689])
}
