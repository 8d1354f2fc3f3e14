/*
 * Keeps a per-world map from packed long positions to Rune values, plus four parallel long-to-int
 * tables, and moves them to and from save data through the read and write views. Writing groups
 * positions by rune into a palette. For each palette slot it emits the rune's identifier parts,
 * the split position halves and the four table values. Reading optionally clears everything, then
 * restores shift entries when the stored count equals shift. The companion holds that shift and
 * the component key registered under it.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.given
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.{ ComponentKey, ComponentRegistry }
import net.minecraft.storage.{ ReadView, WriteView }
import net.minecraft.world.World
import Duck.*
import RuneStorage409.shift
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap

private[mica] case class RuneStorage409(
    val world: World,
    val contents: Long2ObjectMap[Rune] = mkMap[Rune](),
    val heap0: Long2IntMap = Long2IntOpenHashMap(),
    val heap1: Long2IntMap = Long2IntOpenHashMap(),
    val heap2: Long2IntMap = Long2IntOpenHashMap(),
    val heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // An unset position then looks up as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage409
  
  override def readData(c: ReadView) = {
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // A missing count reads as -1, so no entries are restored unless "c" was written as exactly
    // shift.
    c.method_71425("c", -1) match {
      case i if i == shift => {
        for {
          i <- 0L until shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString())
        } yield (i, k, v, p)
      } foreach {
        case (_, k, v, p) => {
          // Parsing may give null, and Option drops that entry instead of storing it.
          Option(class_2960.method_12829(p)) foreach { r => 
            contents(k) = byHavingRegistry(summon[HasRegistry[Rune]]).method_63535(r)
          }
        }
      }
      case _ => ()
    }
  }
  
  override def writeData(c: WriteView) = {
    // EmptyRune is removed, so each slot names one non-empty rune with all its positions; three
    // positions holding one rune give one slot with three-element arrays.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { case (k, v) => 
      val ns = registryFor(byHavingRegistry(summon[HasRegistry[Rune]])).method_10221(k)
      c.method_71469("" + shift + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Table values are stored column-wise under "x", slot, column, so slot 2 writes x20 to x23,
      // aligned index by index with the h and d arrays.
      val (x0, x1) = v.map { k => (heap0(k), heap1(k)) }.unzip
      val (x2, x3) = v.map { k => (heap2(k), heap3(k)) }.unzip
      // missing heap entries are stored as 0
      c.method_71473("x" + i+ 0, x0.toArray.map { x => if (x == null) 0 else x.intValue })
      c.method_71473("x" + i + 1, x1.toArray.map { x => if (x == null) 0 else x.intValue })
      c.method_71473("x" + i + 2, x2.toArray.map { x => if (x == null) 0 else x.intValue })
      c.method_71473("x" + i + 3, x3.toArray.map { x => if (x == null) 0 else x.intValue })
      i = i + 1
    }
  }

  override final lazy given ComponentKey[Concrete] = RuneStorage409.key
}

private[mica] object RuneStorage409 {
  val shift: RuneShift.RuneShift = RuneShift(409)
  
  final lazy given key: ComponentKey[RuneStorage409] = 
    // The id's path is "runes" followed by shift's string form.
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes" + shift), classOf[RuneStorage409])
}
