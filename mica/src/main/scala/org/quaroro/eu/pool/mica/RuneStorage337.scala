/*
 * Stores a world component that maps long keys to runes, alongside four long-to-int maps over the
 * same keys. readData may first clear all five maps, then loads entries only when the count read
 * under "c" equals shift; any entry whose path parses becomes a rune in contents. writeData groups
 * keys by rune, leaves out EmptyRune, and writes each group's identifier, split keys and four heap
 * values under a running index.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.class_2960
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

private[mica] object RuneStorage337 {
  val shift: RuneShift.RuneShift = RuneShift(337)

  given key: ComponentKey[RuneStorage337] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes337"), classOf[RuneStorage337])
}

/** Empty rune exclusive, kinda dirty. */
private[mica] case class RuneStorage337(val world: World,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = Long2IntOpenHashMap(),
  val heap1: Long2IntMap = Long2IntOpenHashMap(),
  val heap2: Long2IntMap = Long2IntOpenHashMap(),
  val heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

  // Reading an absent key yields EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage337

  override def readData(c: ReadView): Unit =
    // When this flag is false, loaded entries are merged into the existing maps.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Any other count skips loading entirely.
    c.method_71425("c", -1) match
      case RuneStorage337.shift =>
        val entries = (0L until RuneStorage337.shift).map { i =>
          val k = c.method_71425(s"k${i}", 0L)
          val v = c.method_71424(s"v${i}", 0)
          // The palette path is looked up by the stored value v, not by the entry number i.
          val p = c.method_71428(s"p${v}", emptyRuneKey.toString())
          (i, k, v, p)
        }
        entries foreach { (_, k, _, p) =>
          // Option turns a null parse result into None, so that entry is skipped.
          val r = Option(class_2960.method_12829(p)).map(byHavingRegistry[Rune].method_63535)
          r foreach { r =>
            contents(k) = r
          }
        }
      case _ => ()
    end match
  end readData

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to keys, e.g. {1->A, 2->A, 3->B} becomes A->[1,2], B->[3].
    val palette = (contents.groupMap(_._2)(_._1) - EmptyRune)
    var i = 0
    palette foreach { (k, v) =>
      val ns = registryFor[Rune].method_10221(k)

      c.method_71469(s"337${i}", ns.method_12836)
      c.method_71469(s"p${i}", ns.method_12832)

      // unpackLong splits each key into two halves, which are written as parallel arrays.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)

      val (x0, x1, x2, x3) = {

        // Keys missing from a heap give that map's default return value, which is 0 in fastutil
        // unless changed.
        val (p1, p2) = v.map { p =>
          ((heap0(p), heap1(p)), (heap2(p), heap3(p)))
        }.unzip

        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        (x0, x1, x2, x3)
      }
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i = i + 1
    }
  end writeData

  final override given ComponentKey[Concrete] = RuneStorage337.key
end RuneStorage337
