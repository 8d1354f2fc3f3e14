/*
 * Keeps a per-world component mapping long keys to runes plus four long-to-int side maps, and
 * moves it to and from a keyed data store. readData may clear all five maps, then loads 520
 * indexed entries only when the stored count matches shift. writeData groups keys by rune and
 * writes each rune's id, split keys and side-map values under per-rune indexed names.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2IntMap

private[mica] object RuneStorage520:
    
    import RuneShift.*
    val shift: RuneShift = 520

    /**
     * The key is created or fetched under the id mica:runes520 and is also the given key each
     * instance exposes.
     */
    final given key: ComponentKey[RuneStorage520] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes520"), classOf[RuneStorage520])

private[mica] case class RuneStorage520(world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap,
    ) extends AbstractRuneStorage:

    // positions without a rune read back as EmptyRune
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage520
    final override given ComponentKey[Concrete] = RuneStorage520.key

    override def readData(c: class_11368): Unit =
        // When "m" reads true (its default), all five maps are emptied first; otherwise loaded
        // runes are added over existing ones.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()

        // Any other count, including a missing one read as -1, loads nothing.
        c.method_71425("c", -1) match
            case RuneStorage520.shift =>
                // specified size
                val tmp = for
                    i <- 0L until RuneStorage520.shift
                    k = c.method_71425("k" + i, 0)
                    v = c.method_71424("v" + i, 0)
                    // The id is looked up by the value v, not the index i, and falls back to the
                    // empty rune key's string.
                    p = c.method_71428("p" + v, emptyRuneKey.toString)
                yield
                    (i, k, v, p)
                
                for (i, k, v, p) <- tmp do
                    // An id string that yields null is skipped, leaving that key unchanged.
                    Option(class_2960.method_12829(p)) foreach { p =>
                        contents(k) = byHavingRegistry.method_63535(p)
                    }
            case _ => ()
        

    override def writeData(c: class_11372): Unit = 
        // Example: keys 1 and 5 holding rune A give A -> (1, 5); EmptyRune keys are never written.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        palette foreach { (k, v) =>
            val ns = registryFor(byHavingRegistry).method_10221(k)
            c.method_71469("520" + i, ns.method_12836)
            c.method_71469("p" + i, ns.method_12832)
            val (h, l) =  v.map(_.unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            val (p1, p2) = v.map { x =>
                ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
            }.unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // Null side-map values become 0, so each x array has one entry per key, in the same
            // order as h and d.
            c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
            i += 1
        }
