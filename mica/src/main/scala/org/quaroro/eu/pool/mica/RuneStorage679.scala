/*
 * Stores a rune for each long key of a world, plus four int maps per key, as a world component.
 * readData clears the maps when the "m" flag is true or absent, then fills contents only when the
 * stored count matches shift. writeData groups keys by rune and writes one numbered set of fields
 * per rune.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960
import net.minecraft.storage.{ ReadView, WriteView }
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ ComponentKey, ComponentRegistry }

import it.unimi.dsi.fastutil.longs.{ Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap }

import org.quaroro.eu.pool.mica.Duck.*

private[mica] case class RuneStorage679(
  world:                                  World,
  contents:                               Long2ObjectMap[Rune] = mkMap(),
  heap0:                                  Long2IntMap          = Long2IntOpenHashMap(),
  heap1:                                  Long2IntMap          = Long2IntOpenHashMap(),
  heap2:                                  Long2IntMap          = Long2IntOpenHashMap(),
  heap3:                                  Long2IntMap          = Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  import RuneStorage679.{ *, given }

  // A lookup of an absent key yields EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage679

  override def readData(c: ReadView): Unit = {
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Only a count of exactly 679 is handled; any other value, including the -1 fallback, reads
    // nothing.
    c.method_71425("c", -1L) match {
      case RuneStorage679.shift =>
        (for {
          i <- 0L until RuneStorage679.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          // The path is looked up by the entry's value v, not by i, so entries sharing a value
          // share a path.
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        } yield (i, k, v, p)).foreach { case (i, k, v, p) =>
          val t = class_2960.method_12829(p)
          // If parsing yields null, the entry is skipped and contents is left unchanged for k.
          Option(t).foreach { r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Keys are grouped by rune, e.g. {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}, and EmptyRune keys
    // are dropped.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // Counts runes, so every field written for one rune carries the same suffix.
    var i = 0
    palette.foreach { rv =>
      val (k, v) = rv
      val ns     = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("679" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Each key becomes a pair, unzipped into arrays h and d that share its index.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // Each key's four heap values are gathered in the same order as h and d, keeping all six
      // arrays index-aligned.
      val (p1, p2) = v.map { x =>
        (
          (heap0(x), heap1(x)),
          (heap2(x), heap3(x))
        )
      }.unzip

      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip

      // unboxing turns missing (null) values into 0
      c.method_71473("x" + i + "0", x01.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x11.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x21.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x31.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

  override final given ComponentKey[Concrete] = key
}

private[mica] object RuneStorage679 {
  val shift: RuneShift.RuneShift = RuneShift(679)

  /**
   * Registers the component under the id mica:runes679, or returns the existing key.
   */
  given key: ComponentKey[RuneStorage679] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes679"),
    classOf[RuneStorage679]
  )
}
