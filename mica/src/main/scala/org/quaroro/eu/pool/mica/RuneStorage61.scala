/*
 * Stores a per-world map from long keys to runes, plus four long-to-int side maps, as a Cardinal
 * Components component, and moves it through Minecraft's read and write views. Writing groups keys
 * by rune into a palette. For each rune it stores the rune's identifier, its keys split into two
 * arrays, and the four side values per key. Reading first clears every map when flag "m" is true
 * or absent. It then reads 61 indexed key/rune entries, but only when the stored "c" equals shift.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.storage.{ReadView, WriteView}

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import scala.jdk.CollectionConverters.*
import RuneShift.RuneShift

private[mica] case class RuneStorage61(
    val world: World,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    val heap0: Long2IntMap = Long2IntOpenHashMap(),
    val heap1: Long2IntMap = Long2IntOpenHashMap(),
    val heap2: Long2IntMap = Long2IntOpenHashMap(),
    val heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  import RuneStorage61.shift

  // Lookups of absent keys yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage61

  override def readData(c: ReadView): Unit =
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    c.method_71425("c", -1L) match
      // Entries are loaded only when the stored "c" equals shift; a missing "c" reads as -1 and
      // loads nothing.
      case stored if stored == shift =>
        (0L until shift).map{ i =>
          val k = c.method_71425(s"k$i", 0L)
          val x = c.method_71424(s"v$i", 0)
          // The rune id is looked up by the value x read from v$i, not by i; a missing entry falls
          // back to the empty rune's key string.
          val p = c.method_71428(s"p$x", emptyRuneKey.toString)
          (i, k, x, p)
        }.foreach{ case (i, k, x, p) =>
          // A null parse result is skipped by Option, so that entry leaves contents unchanged.
          Option(class_2960.method_12829(p)).foreach{ r =>
            contents.asScala.update(k, byHavingRegistry[Rune].method_63535(r))
          }
        }
      case _ => ()
  end readData

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to key list, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]};
    // each remaining rune gets the next index i in map iteration order.
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach{ (k, v) =>
      val ns = registryFor(using byHavingRegistry[Rune]).method_10221(k)
      // The namespace key is shift followed by i, e.g. "610" for i = 0.
      c.method_71469(s"${shift}$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      // Keys are split by unpackLong into parallel arrays h$i and d$i, kept in key-list order.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Heap values follow the same key order, so position j in every x array matches position j
      // in h$i and d$i.
      val (p1, p2) = v.map{ x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      // absent heap entries are stored as 0
      c.method_71473(s"x${i}0", x01.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}1", x11.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}2", x21.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}3", x31.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
    }

  override final given ComponentKey[Concrete] = RuneStorage61.key
end RuneStorage61

private[mica] object RuneStorage61:
  val shift: RuneShift = 61
  /**
   * getOrCreate returns the key registered under mica:runes61, creating it on first use.
   */
  given key: ComponentKey[RuneStorage61] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes61"), classOf[RuneStorage61])
