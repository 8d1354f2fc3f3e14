/*
 * Holds runes keyed by long values beside four long-to-int maps, and saves them to and loads them
 * from views. writeData groups runes into a palette and writes each rune's registry id, its split
 * keys and the matching heap values. readData can clear all maps, then restores runes only when
 * the stored shift equals this class's shift.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Duck.mkMap

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960
import net.minecraft.registry.Registry
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage767(
    world: World,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage767

  // Absent keys read back as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so a view without it still clears all five maps before loading.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // any other stored shift is ignored
    c.method_71425("c", -1) match
      // Matches only when the stored value equals shift; the default -1 falls through to the no-op
      // case.
      case RuneStorage767.shift =>
        (for {
          i <- 0L until RuneStorage767.shift
          k  = c.method_71425(s"k$i", 0)
          v  = c.method_71424(s"v$i", 0)
          p  = c.method_71428(s"p$v", emptyRuneKey.toString)
        } yield (i, k, v, p)) foreach { case (i, k, v, p) =>
          // Option skips entries whose id text yields null.
          Option(class_2960.method_12829(p)) foreach { t =>
            contents(k) = summon[Registry[Rune]].method_63535(t)
          }
        }
      case _ => ()
  }

  override def writeData(c: WriteView): Unit = {
    // Inverts contents, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}, then drops EmptyRune.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette foreach { case (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"767$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Keys missing from a heap give that map's default return value.
      val (p1, p2) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage767.key
}
private[mica] object RuneStorage767 {
  val shift: RuneShift.RuneShift = RuneShift(767)
  final lazy given key: ComponentKey[RuneStorage767] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes767"), classOf[RuneStorage767])
}
