/*
 * Holds per-world runes keyed by packed longs, plus four long-to-int maps of extra integers per
 * key, and moves them to and from saved views. Reading may clear every map first, then loads
 * entries only when a stored count matches the companion's shift. Writing emits one numbered block
 * per distinct rune.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.world.*
import org.ladysnake.cca.api.v3.component.*
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.storage.WriteView
import net.minecraft.storage.ReadView

private [mica] case class RuneStorage302(world: World, contents : Long2ObjectMap[Rune] = Duck.mkMap(), heap0: Long2IntMap = new Long2IntOpenHashMap, heap1: Long2IntMap = new Long2IntOpenHashMap, heap2: Long2IntMap = new Long2IntOpenHashMap, heap3: Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage:
    // Absent keys read back as EmptyRune, not null.
    contents.defaultReturnValue(EmptyRune)
    
    override type Concrete = RuneStorage302

    override final given ComponentKey[Concrete] = RuneStorage302.key

    override def readData(c: ReadView) : Unit = 
        // The flag defaults to true, so the maps are wiped unless the view stores false.
        if c.method_71433("m", true) then
            contents.clear()                
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        // Any count other than shift, including the -1 default, loads nothing.
        c.method_71425("c", -1L) match
            case RuneStorage302.shift =>
                (0L until RuneStorage302.shift).map{ case i => 
                    val k = c.method_71425(s"k$i", 0)
                    val v = c.method_71424(s"v$i", 0)
                    // The path key uses v, not i, and falls back to the empty rune's id.
                    val p = c.method_71428(s"p$v", emptyRuneKey.toString())
                    (i,k,v,p)
                }.foreach{ case (i,k,v,p) => 
                    // Option skips the entry when parsing returns null.
                    Option(net.minecraft.class_2960.method_12829(p)).foreach{ r => 
                        contents(k) = byHavingRegistry[Rune].method_63535(r)
                    }
                }
            case _ => ()

    override def writeData(c: WriteView): Unit = 
        // one group of entries per rune: its id, its unpacked positions and the four heap values
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        // Groups are numbered in map iteration order: {1→A, 2→A, 3→B} gives two blocks, A→[1,2]
        // and B→[3].
        var i = 0
        palette.foreach{ case (k,v) => 
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469(s"302$i", ns.method_12836)
            c.method_71469(s"p$i", ns.method_12832)
            val (h,l) = v.map(unpackLong).unzip
            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", l.toArray)
            // Heap values follow the same key order as h and d, so index j matches across the
            // arrays; nulls are written as 0.
            val (p1,p2) = v.map{ x => ((heap0(x),heap1(x)),(heap2(x),heap3(x))) }.unzip
            val (x0,x1) = p1.unzip
            val (x2,x3) = p2.unzip
            c.method_71473(s"x${i}0", x0.toArray.map{ case null => 0 case x => x })
            c.method_71473(s"x${i}1", x1.toArray.map{ case null => 0 case x => x })
            c.method_71473(s"x${i}2", x2.toArray.map{ case null => 0 case x => x })
            c.method_71473(s"x${i}3", x3.toArray.map{ case null => 0 case x => x })
            i += 1
        }

private [mica] object RuneStorage302:
    val shift = RuneShift(302)
    // Registered under mica:runes302; the instance's given key resolves to this.
    given key: ComponentKey[RuneStorage302] = ComponentRegistry.getOrCreate(net.minecraft.class_2960.method_60655("mica", "runes302"), classOf[RuneStorage302])
