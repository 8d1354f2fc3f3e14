/*
 * Keeps rune assignments keyed by packed long positions, plus four parallel long-to-int tables,
 * and moves them to and from saved views. Loading may clear all five maps, then fills contents
 * only when the stored "c" value equals the companion's shift. Saving writes one group per
 * distinct non-empty rune: its identifier split into namespace and path, its unpacked positions,
 * and each position's four table values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.world.World
import net.minecraft.storage.WriteView
import net.minecraft.storage.ReadView
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage527(world : World, contents : Long2ObjectMap[Rune] =  Duck.mkMap(), heap0: Long2IntMap =  new Long2IntOpenHashMap(), heap1: Long2IntMap =  new Long2IntOpenHashMap(), heap2: Long2IntMap =  new Long2IntOpenHashMap(), heap3: Long2IntMap =  new Long2IntOpenHashMap()) extends AbstractRuneStorage:

    // Lookups of positions with no entry yield EmptyRune rather than null.
    contents.defaultReturnValue(EmptyRune)
    
    override type Concrete = RuneStorage527
    
    override def readData(c: ReadView): Unit =
        // A missing "m" reads as true, so a plain load replaces the maps instead of merging into
        // them.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        // With the -1 default, a view lacking "c" takes the no-op branch and contents stay as the
        // flag left them.
        val version = c.method_71425("c", -1L);
        version match
        case RuneStorage527.shift =>
            // every slot holds a position key and an index into the stored rune ids
            for {
                i <- 0L until RuneStorage527.shift
                k = c.method_71425("k" + i, 0L)
                v = c.method_71424("v" + i, 0)
                p = c.method_71428("p"+v, emptyRuneKey.toString())
            } do
                // A null parse result is skipped by the Option, so that slot sets no rune.
                val t = class_2960.method_12829(p);
                Option(t).foreach { r => 
                    contents(k) = summon[HasRegistry[Rune]].method_63535(r) 
                }
        case _ => ()

    override def writeData(c: WriteView) : Unit =
        // positions grouped by rune, empty runes are not stored
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        // One counter numbers the groups, so every key written for a rune shares its suffix.
        var i = 0
        for ((k, v) <- palette) do
            val ns = registryFor(summon[HasRegistry[Rune]]).method_10221(k)
            c.method_71469("527"+i, ns.method_12836())
            c.method_71469("p"+i, ns.method_12832())
            // unpackLong splits each position into two ints, kept in the same order as the x
            // arrays.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h"+i, h.toArray)
            c.method_71473("d"+i, l.toArray)
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // A null table value is written as 0.
            c.method_71473("x"+i+"0", x0.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x"+i+"1", x1.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x"+i+"2", x2.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x"+i+"3", x3.toArray.map(x => if x == null then 0 else x.intValue))
            i += 1

    final override given ComponentKey[Concrete] = RuneStorage527.key

private[mica] object RuneStorage527:
    val shift: RuneShift.RuneShift = RuneShift(527)

    /**
     * getOrCreate returns the key already registered under mica:runes527, or creates it.
     */
    final given key : ComponentKey[RuneStorage527] =
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes527"), classOf[RuneStorage527])
