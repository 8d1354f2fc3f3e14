/*
 * Keeps a map from packed long positions to Rune values, plus four long-to-int side maps, as a
 * component on a World under RuneStorage259.key. writeData groups positions by rune and writes,
 * for each rune index, two id strings, the two halves of every position and the four side-map
 * values for it. readData can first empty all five maps, then loads entries only when the stored
 * "c" value equals shift.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift

import scala.jdk.CollectionConverters.*
import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960
import net.minecraft.registry.MutableRegistry
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private[mica] case class RuneStorage259(
                                         world: World,
                                         contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                         heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                         heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                         heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                         heap3: Long2IntMap = new Long2IntOpenHashMap(),
                                       ) extends AbstractRuneStorage {
  // Lookups of absent positions return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage259

  override def readData(c: ReadView): Unit = {
    // When the "m" lookup yields true, which is also its default, all five maps are emptied so the
    // read replaces the contents instead of merging into them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    c.method_71425("c", -1L) match {
      case RuneStorage259.shift =>
        // Reads exactly 259 entries, indexes 0 to 258: a position k, an int v, and a string p
        // keyed by v rather than i, falling back to the empty rune's id.
        val data = (0L until RuneStorage259.shift).map {
          i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
        }
        data.foreach {
          case (i, k, v, p) =>
            val map = this.contents.asScala
            // A string for which method_12829 returns null is skipped, leaving that position
            // unchanged.
            Option(class_2960.method_12829(p)).foreach { r =>
              map.update(k, summon[MutableRegistry[Rune]].method_63535(r))
            }
        }
      case _ =>
    }
  }

  override def writeData(c: WriteView): Unit = {
    // rune -> packed positions holding it
    val palette = this.contents.asScala.groupMap(p => p._2)(p => p._1) - EmptyRune
    var i = 0
    palette foreach {
      case (k, v) =>
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469("259" + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())
        // Positions keep the same order in the "h", "d" and x arrays, so index j in each refers to
        // one position.
        val (h, l) = v.map(p => unpackLong(p)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" +i, l.toArray)
        val (p1, p2) = v.map(p => ((heap0(p), heap1(p)), (heap2(p),heap3(p)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // Null side-map values are written as 0.
        c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
        i += 1
    }
  }

  override final lazy given ComponentKey[Concrete] = RuneStorage259.key
}

private[mica] object RuneStorage259 {
  val shift: RuneShift = 259

  final lazy given key: ComponentKey[RuneStorage259] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes259"), classOf[RuneStorage259])
}
