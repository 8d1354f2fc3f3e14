/*
 * Holds a world's runes keyed by long positions plus four long-to-int side tables, and serialises
 * them as a component registered under "mica:runes276". readData rebuilds the rune map from
 * indexed key, value and identifier entries, and only when the stored count equals the companion's
 * shift. writeData groups runes into a palette, so each distinct rune is written once with all its
 * keys and their side-table values.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.ladysnake.cca.api.v3.component.ComponentKey
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.class_11368
import net.minecraft.class_11372

private[mica] case class RuneStorage276(world: class_1937,
                                        contents: Long2ObjectMap[Rune]     = Duck.mkMap(),
                                        heap0:    Long2IntMap              = new Long2IntOpenHashMap,
                                        heap1:    Long2IntMap              = new Long2IntOpenHashMap,
                                        heap2:    Long2IntMap              = new Long2IntOpenHashMap,
                                        heap3:    Long2IntMap              = new Long2IntOpenHashMap) 
    extends AbstractRuneStorage:
    // Lookups of absent keys return EmptyRune rather than null, so callers never need a null
    // check.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage276
    
    override def readData(c: class_11368): Unit = {
        // When this flag reads true, all five maps are emptied before loading, so stale entries do
        // not survive a full reload.
        if (c.method_71433("m", true)) {
            contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
        }
        // Any count other than shift, including the -1 fallback, skips loading entirely.
        c.method_71425("c", -1) match {
            case RuneStorage276.shift => 
                for {
                    (_, k, _, p) <- (0L until RuneStorage276.shift).map { i =>
                        val k = c.method_71425("k" + i, 0L)
                        val v = c.method_71424("v" + i, 0);
                        // The identifier is looked up through the value read for entry i, not
                        // through i itself.
                        val p = c.method_71428("p" + v, emptyRuneKey.toString())
                        (i, k, v, p)
                    }
                    // Option drops entries whose parse gives null, so they never reach the
                    // registry lookup.
                    r <- Option(class_2960.method_12829(p))
                } {
                    contents(k) = byHavingRegistry[Rune].method_63535(r)
                }
            case _ => ()
        }
    }

    override def writeData(c: class_11372): Unit = {
        // For example, contents {1→A, 2→A, 3→EmptyRune} becomes palette {A→[1, 2]}.
        val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)
        var i = 0
        for ((k, v) <- palette) {
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469("276" + i, ns.method_12836())
            c.method_71469("p" + i, ns.method_12832())
            // Each long key is split into two halves, stored as parallel arrays.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            // The four side tables are read per key in palette order, so index j of every array
            // refers to the same key.
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // missing heap entries are stored as 0
            c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
            c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
            c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
            c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
            i += 1
        }
    }

    final override given ComponentKey[Concrete] = RuneStorage276.key

private[mica] object RuneStorage276:
    val shift: RuneShift.RuneShift = RuneShift(276)
    given key: ComponentKey[RuneStorage276] = 
        // getOrCreate returns the existing key if this identifier is already registered.
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes276"), classOf[RuneStorage276])
