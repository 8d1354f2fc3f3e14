/*
 * Stores runes under long keys alongside four long-to-int maps and moves them through read and
 * write views. readData may clear every map, then fills contents only when the stored "c" value
 * equals the companion's shift. writeData groups non-empty cells by rune and writes each group
 * under an index. The companion provides the shift and the component key.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.*
import net.minecraft.world.World

import scala.collection.convert.ImplicitConversions.*
import scala.language.implicitConversions

import RuneShift.RuneShift

import storage.{ReadView, WriteView}

import it.unimi.dsi.fastutil.longs.{
  Long2IntMap, Long2IntOpenHashMap,
  Long2ObjectMap,
}

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import Duck.*

private[mica] case class RuneStorage577(override val world: World,
                                        override val contents: Long2ObjectMap[Rune] = mkMap[Rune](),
                                        override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        override val heap3: Long2IntMap = new Long2IntOpenHashMap())
                                        extends AbstractRuneStorage {

  override type Concrete = RuneStorage577

  // Missing keys then read as EmptyRune instead of null, which writeData relies on to drop empty
  // cells.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // A true result here wipes all five maps before loading, so nothing from the old state
    // survives.
    if (c.method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }
    c.method_71425("c", -1) match {
      // Only a "c" value of exactly 577 loads anything; for example, -1 when absent falls through
      // and leaves the maps as they are.
      case RuneStorage577.shift =>
        (0L until RuneStorage577.shift).map {
          (i: Long) => {
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)
            // The name lookup is keyed by the value v, not by i, so i = 3 with v3 = 7 reads "p7".
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          }
        }.foreach {
            case (_, k, _, p) => {
              val t = class_2960.method_12829(p)
              // An id string that does not parse yields null, and that slot is skipped.
              Option(t).foreach {
                (r: class_2960) => {
                  contents.update(k, summon[class_2385[Rune]].method_63535(r))
                }
              }
            }
          }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // rune -> packed positions holding it, without empty cells
    val palette = contents.groupMap { _._2 } { _._1 }.-(EmptyRune)
    // One index per palette entry keeps every key written for a rune on the same suffix.
    var i = 0
    palette.foreach {
      case (k, v) => {
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469("577" + i, ns.method_12836)
        c.method_71469("p" + i, ns.method_12832)
        val (h, l) = v.map { unpackLong }.unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        // Each position of the group contributes one value from each heap map, in the group's
        // order.
        val (p1, p2) = v.map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473("x" + i + "0", x0.toArray.map { _.asInstanceOf[Int] })
        c.method_71473("x" + i + "1", x1.toArray.map { _.asInstanceOf[Int] })
        c.method_71473("x" + i + "2", x2.toArray.map { _.asInstanceOf[Int] })
        c.method_71473("x" + i + "3", x3.toArray.map { _.asInstanceOf[Int] })
        i += 1
      }
    }
  }
  final override lazy given ComponentKey[Concrete] = RuneStorage577.key
}

private[mica] object RuneStorage577 {
  /**
   * Stored under "c" is compared against this value when reading.
   */
  val shift = 577: RuneShift
  final lazy given key: ComponentKey[RuneStorage577] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes577"), classOf[RuneStorage577])
}
