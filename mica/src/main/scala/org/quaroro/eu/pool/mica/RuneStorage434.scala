/*
 * Keeps a table of Rune values keyed by long, with four parallel long-to-int maps, as a component
 * registered under "mica"/"runes434", and moves it through ReadView and WriteView. readData may
 * clear all five maps and then refill contents. writeData groups contents by rune and writes each
 * group's keys and heap values as index-aligned arrays.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.*
import net.minecraft.storage.*
import net.minecraft.world.*

import it.unimi.dsi.fastutil.longs.*

import scala.collection.convert.ImplicitConversions.*

import Duck.mkMap

private[mica] case class RuneStorage434
(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Missing keys then yield EmptyRune instead of null; writeData drops that same value from its
  // palette.
  contents.defaultReturnValue(EmptyRune)
  
  override type Concrete = RuneStorage434
  
  final override given ComponentKey[Concrete] = RuneStorage434.key
  
  override def readData(c: ReadView): Unit =
    // When this returns true, all five maps are emptied first, so loaded entries replace rather
    // than merge with existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    
    // Entries load only when the value under "c" equals shift; any other value leaves the maps as
    // they are.
    c.method_71425("c", -1) match
      case RuneStorage434.shift =>
        (for
          i <- 0L until RuneStorage434.shift
          k  = c.method_71425(s"k$i", 0)
          v  = c.method_71424(s"v$i", 0)
          p  = c.method_71428(s"p$v", emptyRuneKey.toString)
        yield (i, k, v, p))
        .foreach: (_, k, v, p) =>
          // The Option skips any entry whose lookup returns null; readData leaves the heap maps
          // untouched.
          Option(class_2960.method_12829(p)).foreach: r =>
            contents(k) = byHavingRegistry.method_63535(r)
      case _ => ()
  
  override def writeData(c: WriteView): Unit =
    // positions grouped by their rune, empty runes left out
    val palette =
      contents
        .groupMap(_._2)(_._1) - EmptyRune
    
    // Each palette group gets the next index as its key suffix, in map iteration order.
    var i = 0
    
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry).method_10221(k)
      
      c.method_71469(s"434$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      
      // unpackLong turns each key into a pair, stored as two arrays in the group's key order.
      val (h, l) = v.map(unpackLong).unzip
      
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      
      // A key absent from a heap map reads as that map's default return value, 0 for these fresh
      // maps, so all four arrays match the key arrays in length.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      
      i += 1

private[mica] object RuneStorage434:
  val shift: RuneShift.RuneShift = RuneShift(434)
  
  /**
   * The class's given key points here, so every instance shares this one registration.
   */
  final given key: ComponentKey[RuneStorage434] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes434"), classOf[RuneStorage434])
