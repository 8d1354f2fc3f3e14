/*
 * Saves and loads one world's rune map, keyed by long positions, alongside four long-to-int heap
 * maps, as a component registered under "runes462". readData can clear all five maps, then fills
 * contents only when the "c" marker equals shift. writeData groups positions by rune into a
 * palette and writes each rune's name, positions and heap values per palette index.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import scala.jdk.CollectionConverters.*
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

private[mica] object RuneStorage462:
    import RuneShift.RuneShift
    val shift: RuneShift = 462
    
    final lazy given key: ComponentKey[RuneStorage462] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes462"), classOf[RuneStorage462])
end RuneStorage462

private[mica] case class RuneStorage462(
    world:                             class_1937,
    contents: Long2ObjectMap[Rune]     =   Duck.mkMap(),
    heap0:    it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap,
    heap1:    it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap,
    heap2:    it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap,
    heap3:    it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap,
    ) extends AbstractRuneStorage:
    // Absent keys read as EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)
    
    override type Concrete = RuneStorage462
    final override lazy given ComponentKey[Concrete] = RuneStorage462.key
    
    override def readData(c: class_11368): Unit = {
        // When the "m" flag is true, all five maps are emptied first, so the read replaces entries
        // rather than merging them.
        if(c.method_71433("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }
        // Any "c" value other than 462, including the -1 passed here, loads nothing.
        c.method_71425("c", -1) match {
            case RuneStorage462.shift =>
                for {
                        i <- 0L until RuneStorage462.shift
                        k  = c.method_71425("k" + i, 0)
                        v  = c.method_71424("v" + i, 0)
                        // The name is found through index v, so several slots can share one stored
                        // name.
                        p  = c.method_71428("p" + v, emptyRuneKey.toString)
                        } {
                    val t = class_2960.method_12829(p)
                    // Names that parse to null are skipped, and the heap maps are never filled
                    // here.
                    Option(t).foreach { r =>
                        contents.asScala.update(k, byHavingRegistry.method_63535(r))
                    }
                }
            case _ => ()
        }
    }
    
    override def writeData(c: class_11372): Unit = {
        // Example: {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}, and map iteration order sets each
        // index i.
        val palette = contents.asScala.groupMap(_(1))(_(0)) - EmptyRune
        var i = 0
        palette.foreach { (k, v) =>
            val ns = registryFor(byHavingRegistry).method_10221(k)
            // shift and i are joined as text, so index 0 is written under "4620".
            c.method_71469(RuneStorage462.shift + "" + i, ns.method_12836())
            c.method_71469("p" + i, ns.method_12832())
            // unpackLong splits each position into two ints, stored in the same order as v.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            // Heap values follow the same position order, so all six arrays line up.
            val (p1, p2) = v.map(x => ((heap0.apply(x), heap1.apply(x)), (heap2.apply(x), heap3.apply(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // missing heap entries are written as 0
            c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
            i += 1
        }
    }
end RuneStorage462
