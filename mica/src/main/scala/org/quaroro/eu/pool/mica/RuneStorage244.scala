/*
 * Keeps a per-world map from long position keys to runes, plus four parallel long-to-int tables,
 * and moves them to and from a component's saved data. readData optionally clears everything and
 * then loads key, value and name entries. writeData groups keys by rune and writes, for each rune,
 * its namespace, path, split keys and the four table values in matching order.
 */
package org.quaroro.eu.pool.mica

import scala.annotation.nowarn
import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{ Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap }
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import RuneShift.*
import Duck.*

private[mica] case class RuneStorage244(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0:    Long2IntMap          = new Long2IntOpenHashMap,
  heap1:    Long2IntMap          = new Long2IntOpenHashMap,
  heap2:    Long2IntMap          = new Long2IntOpenHashMap,
  heap3:    Long2IntMap          = new Long2IntOpenHashMap
) extends AbstractRuneStorage:

  // Lookups of absent keys return EmptyRune instead of null, so readers never see a missing entry.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage244

  final override given ComponentKey[Concrete] = RuneStorage244.key

  @nowarn("msg=unused implicit parameter")
  override def readData(c: class_11368): Unit =
    import c.*
    // A missing or true flag wipes all five maps before loading; false merges the loaded entries
    // into the current state.
    if method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    // Entries load only when "c" equals shift; any other value, including the -1 default, leaves
    // contents unchanged.
    method_71425("c", -1L) match
      case RuneStorage244.shift =>
        (0L until RuneStorage244.shift).map { i =>
          val k = method_71425(s"k$i", 0L)
          val v = method_71424(s"v$i", 0)
          // The name is looked up by value v, so entries sharing a value share a name; without
          // one, the empty rune's key is used.
          val p = method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        }
          .foreach { case (i, k, v, p) =>
            // Wrapping in Option skips names that parse to null.
            Option(class_2960.method_12829(p))
              .foreach { it => contents(k) = byHavingRegistry.method_63535(it) }
          }
      case _ => ()

  @nowarn("msg=unused implicit parameter")
  override def writeData(c: class_11372): Unit =
    import c.*
    // Maps each rune to all of its keys; EmptyRune slots are never written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry).method_10221(k)
      method_71469(s"${RuneStorage244.shift}$i", ns.method_12836())
      method_71469(s"p$i", ns.method_12832())
      // Each key is split into two parts, written as two arrays with the same order.
      val (h, l) = v.map(unpackLong(_)).unzip
      method_71473(s"h$i", h.toArray)
      method_71473(s"d$i", l.toArray)
      // Heap values follow the same key order, so index j in every array describes the same
      // position.
      val (p1, p2) = v.map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      method_71473(s"x${i}0", x0.toArray.map[Int](x => if x == null then 0 else x))
      method_71473(s"x${i}1", x1.toArray.map[Int](x => if x == null then 0 else x))
      method_71473(s"x${i}2", x2.toArray.map[Int](x => if x == null then 0 else x))
      method_71473(s"x${i}3", x3.toArray.map[Int](x => if x == null then 0 else x))
      i += 1
    }

private[mica] object RuneStorage244:
  val shift = RuneShift(244)
  /**
   * Registers the component under the identifier mica:runes244.
   */
  final given key: ComponentKey[RuneStorage244] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes244"), classOf[RuneStorage244])
