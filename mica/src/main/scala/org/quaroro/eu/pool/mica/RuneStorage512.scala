/*
 * Keeps a per-world map from long keys to Rune values plus four long-to-int side maps, and moves
 * them to and from serialized views. readData may clear every map, then loads entries only when
 * the stored "c" value equals the companion's shift. writeData groups keys by rune, skips
 * EmptyRune, and writes one numbered group per rune.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import org.ladysnake.cca.api.v3.component.{ ComponentKey, ComponentRegistry }
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private[mica] case class RuneStorage512(
   world: class_1937, 
   contents:Long2ObjectMap[Rune] = Duck.mkMap(),
   heap0:Long2IntMap = new Long2IntOpenHashMap(), 
   heap1:Long2IntMap = new Long2IntOpenHashMap(), 
   heap2:Long2IntMap = new Long2IntOpenHashMap(), 
   heap3:Long2IntMap = new Long2IntOpenHashMap(), 
) extends AbstractRuneStorage:
 // Lookups of absent keys return EmptyRune instead of null.
 contents.defaultReturnValue(EmptyRune)
 override type Concrete = RuneStorage512

 override given ComponentKey[Concrete] = RuneStorage512.key

 override def readData(c: class_11368):Unit = 
  // With "m" set, or absent since true is the fallback, loading replaces all state; otherwise it
  // merges into the existing maps.
  if (c.method_71433("m", true)) {
   contents.clear
   heap0.clear
   heap1.clear
   heap2.clear
   heap3.clear()
  }
  // Any other "c" value, including the -1 fallback when missing, loads nothing.
  c.method_71425("c", -1L) match
   case RuneStorage512.shift => 
    for 
     i <- 0L until RuneStorage512.shift
     k = c.method_71425("k" + i, 0L)
     v = c.method_71424("v" + i, 0.toByte)
     p = c.method_71428("p"+v, emptyRuneKey.toString)
    do
     // An unparsable identifier gives null and is skipped, leaving that key unchanged.
     val t = class_2960.method_12829(p)
     if (t ne null)
       contents.update(k, byHavingRegistry[Rune].method_63535(t))
   case _ => ()

 override def writeData(c: class_11372): Unit =
  // Inverts contents into rune to keys, e.g. {1→A, 2→A, 3→EmptyRune} gives A → [1, 2].
  val palette = contents.groupMap(_._2)(_._1) - EmptyRune
  var i = 0
  for 
   (k,v) <- palette
  do
   val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
   c.method_71469("512" + i, ns.method_12836())
   c.method_71469("p" + i, ns.method_12832())
   val (h, l) = v.map(unpackLong(_)).unzip
   c.method_71473("h" + i, h.toArray)
   c.method_71473("d" + i, l.toArray)
   // Each key contributes one value from every heap, so x<i>0..x<i>3 align index by index with
   // h<i> and d<i>.
   val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
   val (x0,x1) = p1.unzip
   val (x2,x3) = p2.unzip
   c.method_71473("x" + i + "0", x0.toArray.map(x => if (x ne null) x.toInt else 0))
   c.method_71473("x" + i + "1", x1.toArray.map(x => if (x ne null) x.toInt else 0))
   c.method_71473("x" + i + "2", x2.toArray.map(x => if (x ne null) x.toInt else 0))
   c.method_71473("x" + i + "3", x3.toArray.map(x => if (x ne null) x.toInt else 0))
   i += 1

private[mica] object RuneStorage512:
 val shift: RuneShift.RuneShift = RuneShift(512)

 /**
  * Registered under the id mica:runes512.
  */
 given key: ComponentKey[RuneStorage512] =
  ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes512"), classOf[RuneStorage512])
