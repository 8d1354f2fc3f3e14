/*
 * Keeps a per-world map from long keys to runes, plus four parallel long-to-int maps, as a
 * component registered under the key below. readData clears the maps when its "m" flag is set,
 * then loads entries only when the stored "c" value equals the shift of 217. writeData groups keys
 * by rune and writes each group's registry name, split keys and heap values under an index shared
 * by that group's entries.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.`map AsScala`

private[mica] object RuneStorage217 {
  val shift: RuneShift = 217
  given key: ComponentKey[RuneStorage217] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes217"), classOf[RuneStorage217])
}

private[mica] case class RuneStorage217(world: class_1937,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap())
  extends AbstractRuneStorage {

  // Lookups of absent keys return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage217

  override final given ComponentKey[Concrete] = RuneStorage217.key

  override def readData(c: class_11368): Unit = {
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any value other than 217, including the default of -1, leaves the maps unchanged.
    c.method_71425("c", -1) match {
      case RuneStorage217.shift =>
        for {
          // Always reads exactly 217 slots; absent slots fall back to key 0 and the empty rune's
          // key string.
          i <- 0L until RuneStorage217.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString())
        } {
          val r = class_2960.method_12829(p)
          // Strings that do not parse give null and are skipped.
          for (r <- Option(r)) {
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // For example, {1→A, 2→A, 3→EmptyRune} becomes {A→[1, 2]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("217" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Keys absent from a heap map read as fastutil's default of 0.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
}
