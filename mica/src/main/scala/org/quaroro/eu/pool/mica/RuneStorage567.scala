/*
 * Keeps a per-world map from packed long positions to runes, plus four long-to-int side tables
 * keyed by the same positions, and reads and writes it as a component under the companion's key.
 * Reading clears every map unless the "m" flag is false, and loads entries only when the stored
 * "c" value matches the companion's shift. Writing groups positions by rune, skips empty runes,
 * and writes each rune's id, its split positions and its four side-table columns under a per-rune
 * index suffix.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.ladysnake.cca.api.v3.component.ComponentKey
import net.minecraft.class_1937
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.class_11368
import net.minecraft.class_11372

private[mica] case class RuneStorage567(world: class_1937, contents: Long2ObjectMap[Rune] = Duck.mkMap(), heap0: Long2IntMap = new Long2IntOpenHashMap, heap1: Long2IntMap = new Long2IntOpenHashMap(), heap2: Long2IntMap = new Long2IntOpenHashMap(), heap3: Long2IntMap = new Long2IntOpenHashMap()) 
extends AbstractRuneStorage:

   import RuneStorage567.*
   // Lookups of absent positions return EmptyRune instead of null.
   contents.defaultReturnValue(EmptyRune)
   override type Concrete = RuneStorage567 

   override def readData(c: class_11368): Unit = 
      
      // "m" defaults to true, so data without the flag replaces existing entries instead of
      // merging into them.
      if c.method_71433("m", true) then
         contents.clear()
         heap0.clear()
         heap1.clear()
         heap2.clear()
         heap3.clear()
      // A missing "c" reads as -1 and loads nothing; each rune id falls back to the empty rune's
      // key, and ids that fail to parse are skipped.
      c.method_71425("c", -1l) match
         case RuneStorage567.shift =>
            (0l until RuneStorage567.shift).map(i => 
               val k = c.method_71425("k" + i, 0)
               val v = c.method_71424("v" + i, 0)
               val p = c.method_71428("p" + v, emptyRuneKey.toString())
               (i, k, v, p)
            ).foreach((_, k, _, p) =>
               Option(class_2960.method_12829(p)).foreach(r => 
                  contents(k) = byHavingRegistry[Rune].method_63535(r)
               ))
         case _ => ()
               
 
   override def writeData(c: class_11372): Unit = 
      // Inverts contents into rune to positions, e.g. {1->A, 2->A, 3->EmptyRune} becomes {A->[1,
      // 2]}.
      val palette = (contents.groupMap(_._2)(_._1)) - EmptyRune
      var i = 0
      // The first rune writes "5670", "p0", "h0", "d0" and "x00" to "x03", the next uses suffix 1.
      palette.foreach((k, v) => 
         val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
         c.method_71469("567" + i, ns.method_12836())
         c.method_71469("p" + i, ns.method_12832())
         val (h, l) = v.map(unpackLong).unzip
         c.method_71473("h" + i, h.toArray)
         c.method_71473("d" + i, l.toArray)
         // per position: ((heap0, heap1), (heap2, heap3))
         val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
         val (x0, x1) = p1.unzip
         val (x2, x3) = p2.unzip
         c.method_71473("x" + i + 0, x0.toArray.map[Int](x => if x == null then 0 else x))
         c.method_71473("x" + i + 1, x1.toArray.map[Int](x => if x == null then 0 else x))
         c.method_71473("x" + i + 2, x2.toArray.map[Int](x => if x == null then 0 else x))
         c.method_71473("x" + i + 3, x3.toArray.map[Int](x => if x == null then 0 else x))
         i = i + 1

      )

   override final given ComponentKey[Concrete] = RuneStorage567.key
         
   
private[mica] object RuneStorage567:
   val shift: RuneShift.RuneShift = RuneShift(567)
   /**
    * getOrCreate returns the key already registered under "mica:runes567" if there is one.
    */
   given key: ComponentKey[RuneStorage567] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes567"), classOf[RuneStorage567])
end RuneStorage567
