/*
 * Keeps a per-world map from long keys to Rune values, plus four long-to-int side tables, as a
 * saved component. readData may clear all five maps, then loads entries only when the stored
 * marker equals shift. writeData groups keys by rune and writes each group as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift
import Duck.{*, given}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*
import scala.language.postfixOps

private[mica] case class RuneStorage477(
    world: World,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  import org.quaroro.eu.pool.mica.RuneStorage477._
  override type Concrete = RuneStorage477
  // Absent keys read back as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so data without it replaces the current state; only an explicit
    // false keeps existing entries.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // A missing marker reads as -1 and loads nothing; a marker of 477 reads exactly 477 slots, k0
    // to k476.
    c.method_71425("c", -1L) match {
      case RuneStorage477.shift => for {
        i <- 0L until RuneStorage477.shift
        k = c.method_71425(s"k$i", 0L)
        v = c.method_71424(s"v$i", 0)
        p = c.method_71428(s"p$v", emptyRuneKey.toString)
      } Option(class_2960.method_12829(p)).foreach { t =>
        contents.update(k, byHavingRegistry[Rune] method_63535 t)
      }
      case _ => ()
    }
  }
  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune to keys; EmptyRune groups are dropped.
    val palette = contents.groupMap(_._2)(_._1)  - EmptyRune
    var i = 0
    for {
      (k, v) <- palette
    } {
      val ns = registryFor(using byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"477$i", ns method_12836)
      c.method_71469(s"p$i", ns method_12832)
      // unpackLong splits each key into two halves, written as h and d in the order of v.
      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473(s"h$i",  h toArray)
      c.method_71473(s"d$i",  l toArray)
      // Heap values follow that same key order, so x arrays line up with h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1 unzip
      val (x2, x3) = p2.unzip
      // missing heap entries come back as null and are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
      i = i + 1
    }
  }
  override given ComponentKey[Concrete] = RuneStorage477.key
}

private[mica] object RuneStorage477 {
  /**
   * Both the marker readData expects under "c" and its slot count.
   */
  val shift: RuneShift = 477
  given key: ComponentKey[RuneStorage477] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes477"), classOf[RuneStorage477])
}
