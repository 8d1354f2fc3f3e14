package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

/**
 * Holds the shared shift value and the component key that every RuneStorage355 instance uses.
 */
private[mica] object RuneStorage355 {
    val shift: RuneShift.RuneShift = RuneShift(355)
    /**
     * Lazily registers or fetches the component key under the id mica:runes355 for this class.
     */
    final lazy given key : ComponentKey[RuneStorage355] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes355"), classOf[RuneStorage355])
}

private[mica] case class RuneStorage355(val world: World,
                                        val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        val heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap3: Long2IntMap = new Long2IntOpenHashMap())
extends AbstractRuneStorage {
    override type Concrete = RuneStorage355
    
    // A position with no entry reads as EmptyRune instead of null, which is why writeData can drop
    // the EmptyRune group.
    contents.defaultReturnValue(EmptyRune)
    
    override def readData(c: ReadView): Unit = {
        // When flag m is true or absent, all maps are cleared first; when false, loaded entries
        // are merged into the existing contents.
        if (c.method_71433("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }
        // Entries load only when the stored count c equals shift, and that value also sets how
        // many indexed entries are read; a missing c gives -1 and loads nothing.
        c.method_71425("c", -1L) match {
            case n @ RuneStorage355.shift =>
                (0L until n)
                    .map{ i =>
                        val k = c.method_71425("k" + i, 0L)
                        val v = c.method_71424("v" + i, 0)
                        // The rune id is looked up by the stored value v, not by the entry index
                        // i.
                        val p = c.method_71428("p" + v, emptyRuneKey.toString)
                        (i, k, v, p)
                    }
                    .foreach{ (i, k, v, p) => Option(class_2960.method_12829(p))
                        .foreach{ r => contents(k) = byHavingRegistry[Rune].method_63535(r) }}
            // Any other count leaves contents unchanged apart from the optional clearing.
            case _ => ()
        }
    }
    
    override def writeData(c: WriteView): Unit = {
        // Group positions by rune; each non-empty rune gets its own indexed set of entries
        val palette = contents
            .groupMap(_._2)(_._1) - EmptyRune
        // Counts rune groups so each group's keys share one suffix.
        var i = 0
        palette.foreach{ (k, v) =>
            // The rune's registry id is split into a namespace key and a path key p.
            val ns = byHavingRegistry[Rune].registryFor.method_10221(k)
            c.method_71469(RuneStorage355.shift.toString + i, ns.method_12836)
            c.method_71469(         "p"              + i, ns.method_12832)
            
            // Each position is split by unpackLong into two parallel arrays, h and d.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            
            // The four heap values per position go into arrays x0 to x3, in the same order as the
            // positions.
            val (p1, p2) = v.map(n => ((heap0(n), heap1(n)), (heap2(n), heap3(n)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            c.method_71473("x"+ i + "0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x"+ i + "1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x"+ i + "2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x"+ i + "3", x3.toArray.map(_.asInstanceOf[Int]))

            i += 1
        }
    }
    
    /**
     * Exposes the companion's shared key as this instance's given key.
     */
    final override lazy given ComponentKey[Concrete] = RuneStorage355.key
}
