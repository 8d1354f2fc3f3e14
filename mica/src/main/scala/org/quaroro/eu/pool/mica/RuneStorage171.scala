/*
 * Keeps a per-world component that maps long keys to runes, plus four parallel int maps holding
 * extra values per key, and moves it to and from saved views. Loading can first clear every map,
 * then reads shift indexed entries, but only when the stored count c equals shift. Saving groups
 * the keys by rune, leaves out EmptyRune, and writes each rune's id next to arrays of its keys and
 * heap values, all in one shared key order.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import org.quaroro.eu.pool.mica.RuneShift.*

import net.minecraft.storage.{ ReadView, WriteView }
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.ladysnake.cca.api.v3.component.ComponentKey

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import AAA_Macros.*
private[mica] case class RuneStorage171(
  world:                      World,
  override val contents:      Long2ObjectMap[Rune]                 = Duck.mkMap(),
  override val heap0:         Long2IntMap                          = Long2IntOpenHashMap(),
  override val heap1:         Long2IntMap                          = Long2IntOpenHashMap(),
  override val heap2:         Long2IntMap                          = Long2IntOpenHashMap(),
  override val heap3:         Long2IntMap                          = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  import Defs.*
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  final override lazy given ComponentKey[Concrete] = RuneStorage171.key

  override type Concrete = RuneStorage171

  override def readData(c: ReadView): Unit =
    // Clearing is on by default, so loading replaces the maps unless the view stores false under
    // m.
    if c.method_71433("m", true) then {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    def readEntry(i: Long) =
      val k = c.method_71425(s"k$i", 0L)
      val v = c.method_71424(s"v$i", 0)
      (i, k, v, c.method_71428(s"p$v", emptyRuneKey.toString))
    // Entries load only when c equals shift; a missing c reads as -1 and loads nothing, and ids
    // that fail to parse are skipped.
    c.method_71425("c", -1L) match
      case RuneStorage171.shift =>
        (0L until RuneStorage171.shift).map(readEntry).foreach { (_, k, _, p) =>
          val t = net.minecraft.class_2960.method_12829(p)
          Option(t).foreach { r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        }
      case _ => ()

  override def writeData(c: WriteView): Unit = {
    // Each rune maps to the keys holding it; for example, keys 5 and 9 with the same rune give one
    // entry with v = [5, 9].
    val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)
    var i = 0
    palette.foreach({ (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"171$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      // Each key is split by unpackLong, so h and d line up with v by position.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // The four x arrays keep v's order, so position j in each belongs to the j-th key of this
      // rune.
      val (x0, x1) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
      val (x00, x01) = x0.unzip
      val (x10, x11) = x1.unzip
      // absent heap entries come back as null and are stored as 0
      c.method_71473(s"x${i}0", x00.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}1", x01.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}2", x10.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}3", x11.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
    })
  }

private[mica] object RuneStorage171:
  /**
   * The number of entries readData loads, and the value c must equal.
   */
  val shift: RuneShift = 171
  final lazy given key: ComponentKey[RuneStorage171] =
    // Creates the component key under mica:runes171, or reuses it if it already exists.
    ComponentRegistry.getOrCreate(
      net.minecraft.class_2960.method_60655("mica", "runes171"),
      classOf[RuneStorage171]
    )
