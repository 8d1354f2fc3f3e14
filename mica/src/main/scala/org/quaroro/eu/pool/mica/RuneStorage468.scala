/*
 * Keeps a rune for each long position in a world, plus four int maps keyed by the same positions,
 * and copies them to and from keyed data. readData may first empty all five maps, then fills
 * contents only when the stored count "c" equals 468. writeData groups positions by rune, skips
 * EmptyRune, and writes one numbered block per distinct rune.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Duck.*
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.given

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_11372
import net.minecraft.class_11368

private[mica] case class RuneStorage468(
    world : class_1937,
    contents : Long2ObjectMap[Rune] = mkMap(),
    heap0 : Long2IntMap = new Long2IntOpenHashMap(),
    heap1 : Long2IntMap = new Long2IntOpenHashMap(),
    heap2 : Long2IntMap = new Long2IntOpenHashMap(),
    heap3 : Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage with java.io.Serializable:

    // Lookups of absent positions return EmptyRune instead of null, so readers never see null from
    // contents.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage468

    override final given ComponentKey[Concrete] = RuneStorage468.key

    override def readData(c : class_11368): Unit =
        // When the "m" flag is true (also its fallback value), all five maps are emptied before
        // anything is loaded.
        if c.method_71433("m", true)
            then
                contents.clear()
                heap0.clear()
                heap1.clear()
                heap2.clear()
                heap3.clear()
        else ()
        c.method_71425("c", -1L) match
            // Loading runs only when "c" equals 468; any other value, including the -1 fallback,
            // leaves the maps unchanged.
            case RuneStorage468.shift =>
                (0L until RuneStorage468.shift).map{i =>
                    val k = c.method_71425("k"+i, 0)
                    // The int read under "v"+i picks which "p" entry holds the identifier; for
                    // example, v=3 reads "p3".
                    val v = c.method_71424("v"+i, 0)
                    (i, k, v, c.method_71428("p"+v, emptyRuneKey.toString))
                }.foreach((i, k, v, p)=>
                    val t = class_2960.method_12829(p)
                    Option(t).foreach(r=>
                        contents(k) = byHavingRegistry[Rune].method_63535(r)
                    )
                )
            case _ => ()
    override def writeData(c : class_11372): Unit =
        // For example, {5→A, 9→A, 7→EmptyRune} becomes {A→[5, 9]}, so block 0 lists only positions
        // 5 and 9.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        for (k, v)<-palette do
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            // The identifier's namespace and path go under separate keys that share the block
            // index i.
            c.method_71469("468"+i, ns.method_12836())
            c.method_71469("p"+i, ns.method_12832())
            // unpackLong splits each position into two parts, written as the parallel arrays "h"
            // and "d" in the same order as v.
            val (h, l) = v.map(x=>unpackLong(x)).unzip
            c.method_71473("h"+i, h.toArray)
            c.method_71473("d"+i, l.toArray)
            val (p1, p2) = v.map{x=>((heap0(x), heap1(x)), (heap2(x), heap3(x)))}.unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // Null values become 0, so each column keeps the same length and order as the position
            // list.
            c.method_71473("x"+i+"0", x0.toArray.map(_ match {case null => 0 case x : Int => x}))
            c.method_71473("x"+i+"1", x1.toArray.map(_ match {case null => 0 case x : Int => x}))
            c.method_71473("x"+i+"2", x2.toArray.map(_ match {case null => 0 case x : Int => x}))
            c.method_71473("x"+i+"3", x3.toArray.map(_ match {case null => 0 case x : Int => x}))
            i += 1

private[mica] object RuneStorage468:
    val shift : RuneShift = 468
    /**
     * Registered under mica:runes468, and every instance resolves its component key through this
     * one value.
     */
    final given key : ComponentKey[RuneStorage468] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes468"), classOf[RuneStorage468])
