/*
 * Stores a per-world component that maps long position keys to runes, alongside four long-to-int
 * side tables, and saves and loads them through the game's read and write views. The companion
 * supplies the shift value and the registered component key, which the instance exposes as its
 * given. Writing groups positions by rune into a palette.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.class_2960
import RuneShift.*
import scala.collection.convert.ImplicitConversions.*
import Duck.*
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.storage.WriteView
import net.minecraft.storage.ReadView

private[mica] object RuneStorage625{
  val shift: RuneShift = 625
  
  given key: ComponentKey[RuneStorage625] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes625"), 
    classOf[RuneStorage625]
  )
}

private[mica] case class RuneStorage625(
  world:      World, 
  contents:   Long2ObjectMap[Rune]  = mkMap(),
  heap0:      Long2IntMap           = new Long2IntOpenHashMap,
  heap1:      Long2IntMap           = new Long2IntOpenHashMap,
  heap2:      Long2IntMap           = new Long2IntOpenHashMap,
  heap3:      Long2IntMap           = new Long2IntOpenHashMap,
) extends AbstractRuneStorage{
  // Lookups of absent positions return EmptyRune instead of null, which is why writeData removes
  // EmptyRune from the palette.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage625

  override given ComponentKey[Concrete] = RuneStorage625.key
  
  override def readData(c: ReadView): Unit ={
    // The "m" flag defaults to true, so a view without it clears existing state instead of merging
    // into it.
    if(c.method_71433("m", true)){
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }
  
    // Slots load only when the stored count "c" equals 625; a missing count reads as -1 and loads
    // nothing.
    c.method_71425("c", -1L) match{
      case RuneStorage625.shift  =>
        (0L until RuneStorage625.shift)
        .map(i => {
          val k = c.method_71425("k"+i, 0L)
          val v = c.method_71424("v"+i, 0)
          // The palette name is chosen by the slot's value, not its index: slot 3 with v=2 reads
          // "p2".
          val p = c.method_71428("p"+v, emptyRuneKey.toString())
          (i, k, v, p)
        })
        .foreach{
          case(i, k, v, p) =>
            // An unparsable id yields null, so that slot is skipped.
            Option(class_2960.method_12829(p)).foreach{
              r => contents.update(k, byHavingRegistry[Rune].method_63535(r))
            }
        }
      case _ => ()
    }
  }
  
  override def writeData(c: WriteView): Unit ={
    //O(n) :<
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    palette.zipWithIndex.foreach{case ((k, v), i) => 
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("625"+i, ns.method_12836())
      c.method_71469("p"+i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h"+i, h.toArray)
      c.method_71473("d"+i, l.toArray)
      // Side-table values follow v's order, so entry j of each x array belongs to entry j of the h
      // and d arrays.
      val (p1, p2) = v.map(x => (
        (heap0(x), heap1(x)), 
        (heap2(x), heap3(x)),
      )).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // boxed values unbox to 0 when null
      c.method_71473("x"+i+"0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"3", x3.toArray.map(_.asInstanceOf[Int]))
    }
  }
}
