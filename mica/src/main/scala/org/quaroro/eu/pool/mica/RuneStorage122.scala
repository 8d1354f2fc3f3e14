/*
 * Keeps a map from packed long keys to runes, plus four parallel long-to-int maps, as a component
 * that saves to and loads from views. writeData groups keys by rune, drops EmptyRune, and writes
 * each group under one index with the rune's id and per-key arrays. readData may clear every map
 * first, then reads 122 indexed entries only when the stored "c" value matches shift.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Defs.given
import net.minecraft
import minecraft.class_11372 as WriteView
import minecraft.class_11368 as ReadView
import minecraft.class_1937 as World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import Duck.mkMap
import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960

private[mica] case class RuneStorage122(
    world: World,
    contents: Long2ObjectMap[Rune] =  mkMap(),
    heap0: Long2IntMap =  new Long2IntOpenHashMap(),
    heap1: Long2IntMap =  new Long2IntOpenHashMap(),
    heap2: Long2IntMap =  new Long2IntOpenHashMap(),
    heap3: Long2IntMap =  new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
    // Lookups of absent keys return EmptyRune, so writeData's removal of EmptyRune also drops any
    // entry stored with that value.
    contents.defaultReturnValue(EmptyRune)
    override type Concrete = RuneStorage122
    override def readData(c: ReadView): Unit =
        // A missing "m" flag counts as true, so all five maps are cleared; false keeps the
        // existing entries and merges new ones over them.
        if (c.method_71433("m", true)) {
            contents.clear
            heap0.clear
            heap1.clear
            heap2.clear
            heap3.clear
        }
        c.method_71425("c", -1) match {
        case RuneStorage122.shift =>
            // Reads i = 0 through 121. A missing k defaults to 0 and a missing v to 0, so absent
            // entries all target key 0 with the id stored under "p0", and later ones overwrite
            // earlier ones.
            val remap = for {
                i <- 0L until RuneStorage122.shift
                k = c.method_71425(s"k$i", 0L)
                v = c.method_71424(s"v$i", 0)
                p = c.method_71428(s"p$v", emptyRuneKey.toString())
            } yield (i,k,v,p)
            for { (i,k,v,p) <- remap} {
                // An id string that does not parse gives null, which the Option skips, leaving
                // that key unchanged.
                val t = class_2960.method_12829(p)
                Option(t).foreach { case r => 
                    contents.update(k, byHavingRegistry[Rune].method_63535(r))
                }
            }
        case _ => ()
        }
        
    override def writeData(c: WriteView): Unit =
        // Example: keys 5 and 9 holding rune A, and 7 holding EmptyRune, give one group A -> [5,
        // 9].
        val palette = (contents.groupMap(_._2)(_._1) - EmptyRune)
        var i = 0
        for { (k, v) <- palette } {
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469(s"122$i", ns.method_12836())
            c.method_71469(s"p$i", ns.method_12832())
            // Each key is split into its two unpacked parts. The arrays under "h" and "d" stay
            // index-aligned with the key order in v.
            val (h, l) = v
                .map(_.unpackLong)
                .unzip
            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", l.toArray)
            // The four heap arrays follow the same key order, so position j in every array
            // describes the same key.
            val (x0, x1, x2, x3) = 
                val (p1, p2) = v
                    .map(x => ((heap0(x), heap1(x)),(heap2(x), heap3(x))))
                    .unzip
                val (x0, x1) = p1.unzip
                val (x2, x3) = p2.unzip
                (x0, x1, x2, x3)
            // null heap values are written as 0
            c.method_71473(s"x$i" + 0, x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x$i" + 1, x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x$i" + 2, x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x$i" + 3, x3.toArray.map(_.asInstanceOf[Int]))
            i += 1
        }
    final override given ComponentKey[Concrete] = RuneStorage122.key
private[mica] object RuneStorage122:
    import RuneShift.*
    val shift: RuneShift = 122:RuneShift
    /**
     * getOrCreate returns the key registered under the id mica:runes122 for this class.
     */
    final given key: ComponentKey[RuneStorage122] =
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes122"), classOf[RuneStorage122])
end RuneStorage122
