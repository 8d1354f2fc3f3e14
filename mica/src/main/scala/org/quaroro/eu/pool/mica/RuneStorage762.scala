/*
 * Keeps a world's map from long keys to Rune values, plus four long-to-int side maps, and moves
 * them through read and write views. readData can empty all five maps and, only when the "c" entry
 * equals RuneStorage762.shift, refills contents from registry names. writeData groups keys by rune
 * and writes, per rune, its name parts, the split keys and their side-map values as parallel
 * arrays under index-suffixed names. The companion object supplies the component key the class
 * exposes.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import net.minecraft.storage.*
import net.minecraft.world.*
import org.ladysnake.cca.api.v3.component.*

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.*

private[mica] case class RuneStorage762 ( val world : World
                                        , val contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune]()
                                        , val heap0  : Long2IntMap           = Long2IntOpenHashMap()
                                        , val heap1  : Long2IntMap           = Long2IntOpenHashMap()
                                        , val heap2  : Long2IntMap           = Long2IntOpenHashMap()
                                        , val heap3  : Long2IntMap           = Long2IntOpenHashMap()
                                        )
extends AbstractRuneStorage:

    // Lookups of absent keys yield EmptyRune instead of null, which writeData drops from its
    // palette.
    contents.defaultReturnValue(EmptyRune)
    override type Concrete = RuneStorage762

    override def readData(c: ReadView): Unit =
        // With the "m" entry true (the default), all five maps are emptied first, so loading
        // replaces rather than merges.
        if c.method_71433("m",true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        c.method_71425("c",-1L) match
            // Any other value, including the -1 default when "c" is absent, leaves the maps
            // untouched.
            case RuneStorage762.shift =>
                (0L until RuneStorage762.shift).map(i =>
                    val k = c.method_71425("k"+ i, 0L)
                    val v = c.method_71424("v"+ i, 0)
                    val p = c.method_71428("p"+ v, emptyRuneKey.toString)
                    (i,k,v,p))
                        .foreach((i, k, v, p) =>
                            Option(class_2960.method_12829(p)).foreach(ns =>
                                contents(k) = byHavingRegistry[Rune].method_63535(ns)))
            case _ => ()
        
    
    override def writeData(c: WriteView): Unit =
        // Builds rune to keys, e.g. {1->A, 2->A, 3->B} gives {A->[1,2], B->[3]}.
        val palette = contents.groupMap(_(1))(_(0)) - EmptyRune
        var i = 0
        for (k,v) <- palette
        do
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469("762"+i.toString, ns.method_12836())
            c.method_71469("p"+i.toString, ns.method_12832())
            val (h,l) = (for (
                x <- v)
                yield unpackLong(x)).unzip
            // Position j in h, d and each x array belongs to the j-th key of this rune.
            c.method_71473("h"+i.toString, h.toArray)
            c.method_71473("d"+i.toString, l.toArray)
            val (p1,p2) = (for (x <- v)
                yield ((heap0(x),heap1(x)),(heap2(x),heap3(x)))).unzip
            val (x0,x1) = p1.unzip
            val (x2,x3) = p2.unzip
            // missing entries are written as 0
            c.method_71473("x"+i.toString+"0", x0.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x"+i.toString+"1", x1.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x"+i.toString+"2", x2.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x"+i.toString+"3", x3.toArray.map(x => if x == null then 0 else x.intValue))
            i += 1

    final override given ComponentKey[Concrete] = RuneStorage762.key
    
private[mica] object RuneStorage762:
    val shift = RuneShift(762)
    /**
     * Registered under the "mica" namespace with path "runes762".
     */
    final given key: ComponentKey[RuneStorage762] = 
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes762"), classOf[RuneStorage762])
