/*
 * Holds a per-world map from packed long positions to Rune values, plus four parallel
 * position-to-int maps, and moves them to and from a view. readData may first clear all five maps,
 * then reads indexed entries only when the stored "c" value matches this object's shift. Each
 * entry's identifier string is resolved through the Rune registry. writeData groups positions by
 * rune, leaves out EmptyRune, and writes arrays numbered in palette order. The component key is
 * created lazily under "mica:runes445".
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.{class_2385, class_2960}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.*

private[mica] case class RuneStorage445(
  world: World,
  override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // positions without an entry read as EmptyRune
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage445

  override def readData(c: ReadView) = {
    // The flag defaults to true, so a view without "m" also clears the existing data before
    // reading.
    if (c.method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }
    c.method_71425("c", -1) match {
      case RuneStorage445.shift =>
        for {
          (i, k, v, p) <- for {
            i <- 0L until RuneStorage445.shift
            k  = c.method_71425(s"k${i}", 0L)
            v  = c.method_71424(s"v${i}", 0)
            p  = c.method_71428(s"p${v}", emptyRuneKey.toString)
          } yield (i, k, v, p)
          // A null parse result becomes None, so an unparsable identifier adds nothing to
          // contents.
          t <- Option(class_2960.method_12829(p))
        } {
          contents(k) = summon[class_2385[Rune]].method_63535(t)
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView) = {
    // For example, contents {1→A, 2→A, 3→B} gives {A→[1,2], B→[3]}; dropping EmptyRune keeps
    // default-valued positions unwritten.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"445${i}", ns.method_12836())
      c.method_71469(s"p${i}", ns.method_12832())

      val (h1, l1) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h${i}", h1.toArray)
      c.method_71473(s"d${i}", l1.toArray)

      // The heap values follow the position order of v, so index j of every x array matches index
      // j of the h and d arrays.
      val (p1, p2) = (for {
        x <- v
      } yield {
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }).unzip

      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

  override final lazy given ComponentKey[Concrete] = RuneStorage445.key
}

private[mica] object RuneStorage445 {
  val shift: RuneShift.RuneShift = RuneShift(445)
  final lazy given key: ComponentKey[RuneStorage445] = {
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes445"), classOf[RuneStorage445])
  }
}
