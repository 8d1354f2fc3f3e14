/*
 * Holds, beside a World, a map from long positions to runes and four int tables keyed the same
 * way, and moves them through a ReadView or WriteView. writeData groups positions by rune and
 * writes one numbered block of keys per non-empty rune. readData restores runes only when the
 * stored "c" value equals the companion's shift, and the companion supplies the component key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions._

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

import it.unimi.dsi.{fastutil => f}

private[mica] case class RuneStorage399(
  val world: World,
  
  val contents: f.longs.Long2ObjectMap[Rune]
    = Duck.mkMap(),
    
  val heap0: f.longs.Long2IntMap = new f.longs.Long2IntOpenHashMap,
  val heap1: f.longs.Long2IntMap = new f.longs.Long2IntOpenHashMap,
  val heap2: f.longs.Long2IntMap = new f.longs.Long2IntOpenHashMap,
  val heap3: f.longs.Long2IntMap = new f.longs.Long2IntOpenHashMap,
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage399
  
  // positions without an entry read as the empty rune
  contents.defaultReturnValue(EmptyRune)
  
  final override given ComponentKey[Concrete] = RuneStorage399.key
  
  override def readData(c: ReadView): Unit =
    // When this reads true, all five maps are emptied first. Otherwise the entries that are read
    // are laid over what is already held.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
      
    // The match compares against the stable value shift by equality, so any other value, including
    // the -1 default, skips loading.
    c.method_71425("c", -1L) match
      case RuneStorage399.shift =>
        (0L until RuneStorage399.shift)
          .map: i =>
            // All reads finish before contents changes, and the heap maps are never filled here.
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          .foreach: (i, k, v, p) =>
            val t = class_2960.method_12829(p)
            // A string that does not parse yields null, and Option drops that entry.
            Option(t) foreach: p =>
              contents(k) = byHavingRegistry[Rune].method_63535(p)
      case _ => ()
  
  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to positions and removes the EmptyRune group, so empty cells are
    // never written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette foreach:
      case (k, v) =>
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
        c.method_71469(s"399$i", ns.method_12836())
        c.method_71469(s"p$i", ns.method_12832())
        // Index j in h$i and d$i belongs to the same position.
        val (h, l) = (v map unpackLong).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)
        
        // The heap values follow the order of the positions, which keeps x{i}0 to x{i}3 aligned
        // with h$i.
        val (p, q) = v
          .map: k =>
            (
              (heap0(k), heap1(k)),
              (heap2(k), heap3(k)),
            )
          .unzip
        
        val (x0, x1) = p.unzip
        val (x2, x3) = q.unzip
        c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
        // i counts groups, not positions. If A sits at 5 and 9 and B sits at 7, one group is i=0
        // and the other is i=1.
        i += 1
  
private[mica] object RuneStorage399:
  val shift = RuneShift(399)
  
  final given key: ComponentKey[RuneStorage399] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes399"),
      classOf[RuneStorage399],
    )
