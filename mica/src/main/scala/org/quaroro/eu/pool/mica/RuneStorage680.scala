/*
 * Keeps a per-world map from packed long positions to Rune values, plus four int maps keyed by the
 * same positions, and moves them through read and write views. writeData groups positions by rune
 * and writes one numbered set of entries per rune. readData may clear every map first, then
 * restores contents only when the "c" value equals shift.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import net.minecraft.storage._
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import scala.collection.convert.ImplicitConversions._

import RuneShift.RuneShift

private[mica] case class RuneStorage680 (
    val world: World,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
    val heap0: Long2IntMap = new Long2IntOpenHashMap(),
    val heap1: Long2IntMap = new Long2IntOpenHashMap(),
    val heap2: Long2IntMap = new Long2IntOpenHashMap(),
    val heap3: Long2IntMap = new Long2IntOpenHashMap())
    extends AbstractRuneStorage {

  override type Concrete = RuneStorage680

  // Absent positions read back as EmptyRune, which is why writeData drops that rune from its
  // palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // When this call yields true (its default), all five maps are emptied before anything is read.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Contents are restored only when the "c" value equals shift; a missing value defaults to -1
    // and leaves them as they are.
    c.method_71425("c", -1) match {
      case RuneStorage680.shift => {
        for {
          i <- 0L until RuneStorage680.shift;
          k  = c.method_71425("k" + i, 0);
          v  = c.method_71424("v" + i, 0);
          p  = c.method_71428("p" + v, emptyRuneKey.toString)
        } {
          val t = class_2960.method_12829(p)
          // A null result is skipped, so that position keeps its earlier value.
          if (t != null) {
            contents.update(k, byHavingRegistry[Rune].method_63535(t))
          }
        }
      }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // rune -> packed positions holding it
    val palette = contents
      .groupMap(_._2)(_._1) - EmptyRune
    // i numbers each rune's group, and all keys for one rune share it: the third rune writes
    // "6802", "p2", "h2", "d2" and "x20" to "x23".
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor[Rune](
        byHavingRegistry[Rune]
      ).method_10221(k)
      c.method_71469("680" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      {
        val (h, l) = v.map(unpackLong(_)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
      }
      {
        // Heap values follow the order of v, so index j of every x array matches index j of the h
        // and d arrays.
        val (p1, p2) = v.map { x =>
          ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
        }.unzip
        {
          val (x0, x1) = p1.unzip
          c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
          c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        }
        {
          val (x2, x3) = p2.unzip
          c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
          c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
        }
      }
      i = i + 1
    }
  }

  override final given ComponentKey[Concrete] = RuneStorage680.key

}

private[mica] object RuneStorage680 {

  val shift: RuneShift = RuneShift(680)

  /**
   * getOrCreate registers the id mica:runes680 for this class, and the class exposes this key as
   * its given.
   */
  final given key: ComponentKey[RuneStorage680] = {
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes680"),
      classOf[RuneStorage680])
  }

}
