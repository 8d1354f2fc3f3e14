/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side maps, and moves them
 * through a read view and a write view. Reading may first clear all of this state, then loads 56
 * indexed key and rune-id entries, but only when the stored count equals the shift. Writing groups
 * keys by rune and stores, for each rune, its id, the split keys and their four heap values. The
 * companion supplies the shift and the component key.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960

import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.world.World

import scala.collection.convert.ImplicitConversions.`map AsScala`

private [mica] case class RuneStorage56 ( world : World
                                        , contents : Long2ObjectMap[Rune]   = Duck.mkMap()
                                        , heap0 : Long2IntMap = new Long2IntOpenHashMap()
                                        , heap1 : Long2IntMap = new Long2IntOpenHashMap()
                                        , heap2 : Long2IntMap = new Long2IntOpenHashMap()
                                        , heap3 : Long2IntMap = new Long2IntOpenHashMap()
                                        ) extends AbstractRuneStorage {
   // Lookups of absent keys yield EmptyRune instead of null.
   contents.defaultReturnValue(EmptyRune)
   override type Concrete = RuneStorage56
   override def readData(c : ReadView) : Unit = {
     // When this flag is absent or true, the old state is dropped so the load replaces it; when
     // false, loaded entries are added to what is already there.
     if(c.method_71433("m", true)) {
       contents.clear()
       heap0.clear()
       heap1.clear()
       heap2.clear()
       heap3.clear()
     }
     // Any other count, including the -1 default for a missing entry, loads nothing.
     c.method_71425("c", -1L) match {
       case RuneStorage56.shift =>
         for { i <- 0L until RuneStorage56.shift
               k  = c.method_71425(s"k${i}" ,  0L)
               v  = c.method_71424(s"v${i}" ,  0 )
               // The rune id is looked up by the value read at v, not by the loop index.
               p  = c.method_71428(s"p${v}" ,  emptyRuneKey.toString)
             } {
               // Ids that fail to parse are skipped, leaving that key unset.
               Option(class_2960.method_12829(p)).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
             }
       case _ => ()
     }
   }
   override def writeData(c : WriteView) : Unit = {
     // Inverts the map, e.g. keys 1 and 5 holding rune A become A -> [1, 5]; empty runes are not
     // written.
     val palette = contents.groupMap(_._2)(_._1) - EmptyRune
     var i = 0
     for { ( k,v ) <- palette } {
       val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
       c.method_71469("56"   + i, ns.method_12836())
       c.method_71469("p"   + i, ns.method_12832())
       // Each key is split in two, so the h and d arrays stay aligned by position with the x
       // arrays.
       val (h,l) = v.map(unpackLong(_)).unzip
       c.method_71473("h" + i, h.toArray)
       c.method_71473("d" + i, l.toArray)
       // Keys missing from a heap map read that map's default return value.
       val (p1,p2) = v.map(x => ((heap0(x),heap1(x)),(heap2(x),heap3(x)))).unzip
       val (x0,x1) = p1.unzip
       val (x2,x3) = p2.unzip
       c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
       c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
       c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
       c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
       i = i + 1
     }
   }
   final override given ComponentKey[Concrete] = RuneStorage56.key
 }

private [mica] object RuneStorage56 {
  val shift : RuneShift.RuneShift = 56
  final given key : ComponentKey[RuneStorage56] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes56"), classOf[RuneStorage56])
}
