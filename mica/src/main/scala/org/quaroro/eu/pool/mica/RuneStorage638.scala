/*
 * Stores, per world, a map from long positions to runes plus four long-to-int tables keyed by the
 * same positions, and persists them through read and write views as a component. Reading may first
 * clear all five maps, then loads entries only when the stored "c" tag equals shift. Writing
 * groups positions by rune, drops the empty rune, and writes each group's rune id and position and
 * table arrays under one running index.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}

import scala.collection.convert.ImplicitConversions.*

import RuneShift.RuneShift

private[mica] case class RuneStorage638(
  world    : World,
  contents : Long2ObjectMap[Rune]  = Duck.mkMap(),
  heap0    : Long2IntMap           = new Long2IntOpenHashMap(),
  heap1    : Long2IntMap           = new Long2IntOpenHashMap(),
  heap2    : Long2IntMap           = new Long2IntOpenHashMap(),
  heap3    : Long2IntMap           = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage638
  
  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  
  override def readData(c: ReadView): Unit =
    // With "m" absent or true, all five maps are emptied first; false makes the loaded entries
    // overlay the existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear() 
      heap3.clear() 
    
    (c.method_71425("c", -1L): @unchecked) match
    case RuneStorage638.shift =>
      for
        // Exactly shift entries are read; a missing "v" index reads as 0, so "p0" names that
        // entry's rune.
        i <- 0L until RuneStorage638.shift
        k  = c.method_71425("k" + i, 0L)
        v  = c.method_71424("v" + i, 0)
        p  = c.method_71428("p" + v, emptyRuneKey.toString)
        // Id strings that parse to null are skipped; a repeated k keeps the last rune read.
        t <- Option(class_2960.method_12829(p))
      do contents.update(k, byHavingRegistry[Rune].method_63535(t))
    case _ => ()
    end match
  end readData
  
  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, without the empty rune
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("638" + i         , ns.method_12836())
      c.method_71469("p"   + i         , ns.method_12832())
      
      // The h, d and four x arrays share one order, so element j of each belongs to the same
      // position.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h"  + i, h.toArray)
      c.method_71473("d"  + i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    end for
  end writeData
  
  final override given ComponentKey[Concrete] = RuneStorage638.key
end RuneStorage638
private[mica] object RuneStorage638:
  /**
   * Serves both as the format tag expected in "c" and as the number of entries read.
   */
  val shift: RuneShift = 638
  
  final given key: ComponentKey[RuneStorage638] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes638"), classOf[RuneStorage638])
