/*
 * Keeps a per-world map from packed long positions to runes, plus four long-to-int maps, as a
 * component registered under the mica:runes270 key. readData rebuilds the rune map from indexed
 * k/v/p entries, but only when the stored layout tag equals the 270 shift. writeData groups
 * positions by rune and writes one numbered block per distinct non-empty rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

import Duck.mkMap

private[mica] case class RuneStorage270 (
    world : class_1937,
    val contents : Long2ObjectMap[Rune] = mkMap[Rune](),
    val heap0 : Long2IntMap = new Long2IntOpenHashMap,
    val heap1 : Long2IntMap = new Long2IntOpenHashMap,
    val heap2 : Long2IntMap = new Long2IntOpenHashMap,
    val heap3 : Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage {
    // Missing positions then read back as EmptyRune instead of null.
    contents . defaultReturnValue(EmptyRune)
    override given ComponentKey[Concrete] = RuneStorage270 . key

    override type Concrete = RuneStorage270

    override def readData(c : class_11368) : Unit = {
        // The flag defaults to true, so data without it clears all five maps before loading.
        if c.method_71433("m", true) then 
            contents.clear() ; heap0.clear() ; heap1.clear() ; heap2.clear() ; heap3.clear() 
        // Only the 270-entry layout is understood; any other value is ignored.
        c.method_71425("c", -1) match
            case RuneStorage270.shift =>
                for 
                    i <- 0L until RuneStorage270.shift 
                    // Missing entries default to position 0 and palette index 0.
                    k = c.method_71425("k" + i, 0L)
                    v = c.method_71424("v" + i, 0)
                    // The identifier text is looked up through the v index, so several positions
                    // can share one palette string.
                    p = c.method_71428("p" + v, emptyRuneKey.toString)
                do
                    val t = class_2960.method_12829(p)
                    // The Option skips a null parse result, leaving that position unset.
                    Option(t).foreach(r =>
                        contents.update(k, byHavingRegistry(summon[HasRegistry[Rune]]).method_63535(r))
                    )
            case _ => ()
    }
    
    override def writeData(c : class_11372) : Unit = {
        // Groups positions by the rune stored there; empty runes are not written.
        val palette = contents . groupMap(_._2)(_._1) - EmptyRune

        // Counts distinct runes, so block suffixes run from 0 with no gaps.
        var i = 0
        for (k, v) <- palette do 
            val ns = registryFor(byHavingRegistry(summon[HasRegistry[Rune]])).method_10221(k)
            c.method_71469("270" + i, ns.method_12836())
            c.method_71469("p" + i, ns.method_12832())
            // Each position is split by unpackLong into two ints, stored as parallel h and d
            // arrays.
            val (h, l) = v.map(unpackLong(_)).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            // The four x arrays follow the same position order as h and d.
            val (x, y) = v.map( x => 
                ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
            ).unzip
            val (x0, x1) = x.unzip
            val (x2, x3) = y.unzip
            c.method_71473("x" + i + "0", x0.toArray.map(x => x.asInstanceOf[Int]))
            c.method_71473("x" + i + "1", x1.toArray.map(x => x.asInstanceOf[Int]))
            c.method_71473("x" + i + "2", x2.toArray.map(x => x.asInstanceOf[Int]))
            c.method_71473("x" + i + "3", x3.toArray.map(x => x.asInstanceOf[Int]))
            i += 1
    }
}

private[mica] object RuneStorage270:
    val shift : RuneShift.RuneShift = RuneShift(270)
    given key : ComponentKey[RuneStorage270] = 
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes270"), classOf[RuneStorage270])
