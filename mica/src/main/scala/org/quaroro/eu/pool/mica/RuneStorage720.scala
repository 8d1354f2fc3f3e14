/*
 * Holds a per-world component mapping long keys to runes, plus four long-to-int tables, and moves
 * it through read and write views. writeData groups keys by rune into numbered palette slots and
 * writes each slot's identifier parts, split keys and table values. readData rebuilds entries only
 * when the stored "c" equals the companion's shift.
 */
package org.quaroro.eu.pool.mica

import Duck.mkMap

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.util.Identifier
import net.minecraft.world.World
import scala.collection.convert.ImplicitConversions.*

/**
 * The constructor body makes contents return EmptyRune for keys that are absent.
 */
private[mica] case class RuneStorage720(
    val world: World,
    val contents: Long2ObjectMap[Rune] = mkMap[Rune](),
    val heap0: Long2IntMap = new Long2IntOpenHashMap,
    val heap1: Long2IntMap = new Long2IntOpenHashMap,
    val heap2: Long2IntMap = new Long2IntOpenHashMap,
    val heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage {
  // Constructors
  contents.defaultReturnValue(EmptyRune)

  // Abstract types
  override type Concrete = RuneStorage720

  // Implementations
  override final lazy given ComponentKey[Concrete] = RuneStorage720.key

  override def readData(c: ReadView): Unit = {
    // A missing flag defaults to true, so a read replaces all existing state rather than merging
    // into it.
    if (c.method_71433("m", true)) {
      contents.clear();
      heap0.clear();
      heap1.clear();
      heap2.clear();
      heap3.clear();
    }
    ((c.method_71425("c", -1L) : @unchecked) match {
      // This case is taken only when the stored "c" equals 720, compared by value.
      case RuneStorage720.shift =>
        (0L until RuneStorage720.shift).map(i =>
          val k = c.method_71425(s"k${i}", 0L)
          val v = c.method_71424(s"v${i}", 0)
          val p = c.method_71428(s"p${v}", emptyRuneKey.toString)
          ((i, k, v, p))
        ).foreach {
          case ((i, k, v, p)) => {
            // A string that does not parse yields null, which Option turns into a skip, leaving
            // that key unset.
            Option(Identifier.method_12829(p)).foreach {r =>
              contents(k) =
                byHavingRegistry[Rune].method_63535(r)
            }
          }
        }
      case _ => ()
    })
  }
  override def writeData(c: WriteView): Unit = {
    // Example: keys 1 and 2 both holding rune A give A -> [1, 2]; EmptyRune is dropped, so it
    // never gets a slot.
    val palette = (contents
      .groupMap(_._2)(_._1)
      - EmptyRune)
    // Slots are numbered from 0 in iteration order, forming names such as p0, h0 and x00.
    var i = 0
    palette.foreach {
      case (k, v) =>
        {
          val ns =
            registryFor[Rune].method_10221(k)
          c.method_71469(s"720${i}", ns.method_12836)
          c.method_71469(s"p${i}", ns.method_12832)
          // unpackLong splits each key into two ints, kept as parallel arrays of equal length.
          val (h, l) = v.map(unpackLong(_)).unzip
          c.method_71473(s"h${i}", h.toArray)
          c.method_71473(s"d${i}", l.toArray)
          // Keys are visited in the same order as for h and d, so index j of every x array belongs
          // to the same key.
          val (p1, p2) = v.map(x => ((heap0(x), heap1(x)),(heap2(x), heap3(x)))).unzip
          val (x0, x1) = p1.unzip
          val (x2, x3) = p2.unzip
          // A null value is written as 0.
          c.method_71473(s"x${i}0", x0.map(x => if (x == null) 0 else x.intValue).toArray)
          c.method_71473(s"x${i}1", x1.map(x => if (x == null) 0 else x.intValue).toArray)
          c.method_71473(s"x${i}2", x2.map(x => if (x == null) 0 else x.intValue).toArray)
          c.method_71473(s"x${i}3", x3.map(x => if (x == null) 0 else x.intValue).toArray)
          i = i + 1
        }
    }
  }
}
private[mica] object RuneStorage720 {
  val shift: RuneShift.RuneShift = RuneShift(720)
  /**
   * The key is looked up or created from the identifier parts mica and runes720.
   */
  given key: ComponentKey[RuneStorage720] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes720"), classOf[RuneStorage720])
}
