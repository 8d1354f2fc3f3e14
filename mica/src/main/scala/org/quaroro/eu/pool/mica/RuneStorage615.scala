/*
 * Keeps a world's runes in a map from packed long positions to runes, with four int maps
 * alongside, and moves them to and from saved data. readData can first clear every map, then reads
 * entries only when the stored version equals shift. writeData groups positions by rune and writes
 * one numbered block per rune. The companion object holds the version value and the lazily created
 * component key that the class exposes.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft
import minecraft.storage.{ReadView, WriteView}
import minecraft.util.Identifier
import minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import Duck.*

import it.unimi.dsi.fastutil
import fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import RuneShift.RuneShift

/** Where [[Rune]]s are stored and retrieved.
  *
  * It's not recommended to access the [[Long2ObjectMap]] and the four [[Long2IntMap]]s directly,
  * but instead use the `apply` and `update` methods inherited from [[AbstractRuneStorage]].
  */
private[mica] case class RuneStorage615(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Lookups of absent positions return EmptyRune, which is why writeData drops EmptyRune as the
  // value for unset cells.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage615

  def readData(c: ReadView): Unit = {
    // A missing "m" flag counts as true, so by default all five maps are emptied before loading.
    if (c.method_71433("m", /*default*/true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // A missing "c" reads as -1, and only 615 is matched, so any other value reads nothing.
    val version = c.method_71425("c",-1L)
    version match {
      // The shift value both selects this branch and sets how many numbered entries the loop
      // reads.
      case RuneStorage615.shift =>
        for {
          (i,k,v,p) <- (0L until RuneStorage615.shift)
            .map { i =>
              val k = c.method_71425(s"k${i}",0L)
              val v = c.method_71424(s"v${i}",0)
              val p = c.method_71428(s"p${v}",emptyRuneKey.toString)
              (i,k,v,p)
            }
          // Option turns a null parse result into None, so entries whose string does not parse are
          // skipped.
          t <- Option{Identifier.method_12829(p)}
        } do {
          // A repeated position overwrites the earlier entry, so the highest index wins.
          contents.update(k,byHavingRegistry[Rune].method_63535(t))
        }
      case _ => ()
    }
  }
  def writeData(c: WriteView): Unit = {
    // positions grouped by rune, without empty cells
    val palette = (contents.groupMap(_._2)(_._1) - EmptyRune)
    // Block numbers run densely from 0 in palette iteration order.
    var i = 0
    for {
      (k,v) <- palette
    } do {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"615${i}",ns.method_12836)
      c.method_71469(s"p${i}",ns.method_12832)
      val (h,l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h${i}",h.toArray)
      c.method_71473(s"d${i}",l.toArray)
      // All four maps are read at the same positions in the order of v, so the x arrays line up
      // with the h and d arrays.
      val (p1,p2) = v
        .map{k =>
         ((heap0.apply(k),heap1.apply(k)),
          (heap2.apply(k),heap3.apply(k)))
        }.unzip
      val (x01,x11) = p1.unzip
      val (x21,x31) = p2.unzip
      c.method_71473(s"x${i}0",x01.toArray.map(x => if x eq null then 0 else x))
      c.method_71473(s"x${i}1",x11.toArray.map(x => if x eq null then 0 else x))
      c.method_71473(s"x${i}2",x21.toArray.map(x => if x eq null then 0 else x))
      c.method_71473(s"x${i}3",x31.toArray.map(x => if x eq null then 0 else x))
      i += 1
    }
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage615.key
}
private[mica] object RuneStorage615 {
  /**
   * This value is matched against the "c" version in readData.
   */
  val shift: RuneShift = RuneShift(615)

  final lazy given key: ComponentKey[RuneStorage615] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes615"), classOf[RuneStorage615])
}
