/*
 * Keeps a per-world map from long keys to Rune values, plus four parallel long-to-int maps, and
 * stores them as a component registered under "mica"/"runes5". readData clears all five maps when
 * the "m" flag (default true) is set. It then loads entries into contents only when the stored
 * count "c" equals the shift constant 5. writeData groups keys by rune and drops EmptyRune. For
 * each remaining rune it writes one numbered block with the rune's identifier parts, the split
 * keys and the four heap values for each key.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.storage.{ReadView, WriteView}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import RuneShift.RuneShift

private[mica] case class RuneStorage5(
    world: World, 
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(), 
    heap1: Long2IntMap = new Long2IntOpenHashMap(), 
    heap2: Long2IntMap = new Long2IntOpenHashMap(), 
    heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage:
    // Lookups of absent keys return EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)
    override type Concrete = RuneStorage5

    override def readData(c: ReadView): Unit =
      if c.method_71433("m", true) then
        contents.clear()
        heap0.clear()
        heap1.clear()
        heap2.clear()
        heap3.clear()
      // A missing count reads as -1, which matches no case, so such a store leaves the maps as
      // they were after the optional clear.
      val count = c.method_71425("c", -1L)
      count match
        case RuneStorage5.shift =>
          (0L until RuneStorage5.shift)
            .map{ i => 
              val k = c.method_71425(s"k$i", 0L)
              val v = c.method_71424(s"v$i", 0)
              val p = c.method_71428(s"p$v", emptyRuneKey.toString)
              (i, k, v, p) 
            }
            .foreach{ (i, k, v, p) =>
              val t = Identifier.method_12829(p)
              // Option drops a null parse result, so that entry is skipped rather than stored.
              Option(t).foreach{ r =>
                contents(k) = summon[HasRegistry[Rune]].method_63535(r)
              }
            }
        case _ => ()

    override def writeData(c: WriteView): Unit =
      // Inverts contents into rune to keys, for example {1->A, 2->A, 3->B} gives A->[1,2] and
      // B->[3], written as blocks 0 and 1 in iteration order.
      val palette = contents.groupMap(_._2)(_._1) - EmptyRune
      var i = 0
      palette.foreach{ (k, v) =>
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469(s"5$i", ns.method_12836())
        c.method_71469(s"p$i", ns.method_12832())
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)

        // Heap values follow the key order of v, so index j in each x array lines up with index j
        // in the h and d arrays.
        val (p1, p2) = v.map(
          x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
          ).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // boxed heap values; a missing (null) entry is written as 0
        c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
        // Blocks are numbered consecutively from 0, one per distinct non-empty rune.
        i += 1
      }
    end writeData

    final override given ComponentKey[Concrete] = RuneStorage5.key
  
private[mica] object RuneStorage5:
  val shift: RuneShift = 5

  final given key: ComponentKey[RuneStorage5] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes5"), classOf[RuneStorage5])
