/*
 * Stores the runes of one world as a map from packed long positions to runes, with four parallel
 * int maps per position, and serializes them as a registered component. readData first optionally
 * empties every map, then loads entries only when the "c" tag equals 597. writeData groups
 * positions by rune and writes per-rune name strings and parallel int arrays.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.util.Identifier
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap as BaseMap, Long2ObjectMap}

import scala.collection.convert.ImplicitConversions.*

import Duck.*

private[mica] object RuneStorage597 {
  import RuneShift.*
  val shift: RuneShift = RuneShift(597)
  
  given key: ComponentKey[RuneStorage597] =
    // The component key is registered under "mica"/"runes597", and the class's given key returns
    // this same instance.
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes597"), classOf[RuneStorage597])
}
private[mica] case class RuneStorage597(world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new BaseMap,
  heap1: Long2IntMap = new BaseMap,
  heap2: Long2IntMap = new BaseMap,
  heap3: Long2IntMap = new BaseMap
) extends AbstractRuneStorage {
  
  // Absent positions read as EmptyRune instead of null, so lookups never need a null check.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage597
  
  override def readData(c: ReadView): Unit =  {
    // When this read is true (and it defaults to true), all five maps are cleared so the load
    // replaces existing data instead of merging into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    
    (c.method_71425("c", -1): @annotation.switch) match {
      // Only data tagged 597 is accepted; any other value, including the -1 read when "c" is
      // absent, reads nothing.
      case RuneStorage597.shift => ()
      case _ => return
    }
    
    // Each entry maps a packed position to a palette index, whose rune id is looked up in the registry
    for {
      i <- 0L until RuneStorage597.shift
      k = c.method_71425("k" + i, 0)
      v = c.method_71424("v" + i, 0)
      p = c.method_71428("p" + v, emptyRuneKey.toString())
    } {
      val t = Identifier.method_12829(p)
      // Option drops a null identifier, leaving that position unset.
      Option(t) foreach (r => contents(k) = byHavingRegistry[Rune].method_63535(r))
    }
  }
  
  override def writeData(c: WriteView): Unit =  {
    // Group positions by rune so each non-empty rune is written once with all of its positions
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // A running index gives each rune's keys a distinct suffix: 0 for the first rune, 1 for the
    // next.
    var i = 0
    palette foreach {
      case (k, v) =>
        val ns = registryFor(byHavingRegistry[Rune]) method_10221 k
        c.method_71469(s"597$i", ns.method_12836())
        c.method_71469(s"p$i", ns.method_12832())
        // Each position is split by unpackLong into a pair, and its halves fill the "h" and "d"
        // arrays in the same order as v.
        val (h, l) = (v map (unpackLong(_))).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)
        // Positions missing from a heap map yield that map's default return value, which is 0 for
        // a fresh fastutil map.
        val (p1, p2) = (v map (k => ((heap0(k), heap1(k)), (heap2(k), heap3(k))))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
        i = i + 1
    }
  }
  
  final override given ComponentKey[Concrete] = RuneStorage597.key
}
