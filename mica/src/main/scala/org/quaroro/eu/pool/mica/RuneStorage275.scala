/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int maps that share those keys,
 * and saves and loads them through Minecraft read and write views. Writing groups keys by rune
 * into a palette and stores, per palette slot, the rune's identifier parts, the split keys and the
 * four heap values as parallel arrays. Reading may first clear all five maps, then resolves stored
 * identifiers through the rune registry into `contents`. The companion object supplies the
 * component key that the class exposes as a given.
 */
package org.quaroro.eu.pool.mica

import scala.jdk.CollectionConverters.*

import it.unimi.dsi.fastutil.longs.*

import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private [mica] case class RuneStorage275(world: World, contents: Long2ObjectMap[Rune] = Duck.mkMap()
, heap0: Long2IntMap = new Long2IntOpenHashMap(), heap1: Long2IntMap = new Long2IntOpenHashMap(), heap2: Long2IntMap = new Long2IntOpenHashMap(), heap3: Long2IntMap = new Long2IntOpenHashMap())
extends AbstractRuneStorage:
    override type Concrete = RuneStorage275

    final override given ComponentKey[Concrete] = RuneStorage275.key

    // Lookups of absent keys return `EmptyRune` instead of null.
    contents.defaultReturnValue(EmptyRune)
    
    override def readData(c: ReadView): Unit =
        if c.method_71433("m", true) then
            // All five maps are cleared together so that entries from earlier state do not survive
            // next to the loaded data.
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        val chunkEntries = c.method_71425("c", -1)
        chunkEntries match
        case RuneStorage275.shift => 
            for
                i <- 0L until chunkEntries
                k = c.method_71425("k" + i, 0)
                v = c.method_71424("v" + i, 0)
                p = c.method_71428("p" + v, emptyRuneKey.toString)
            do
                val t = Identifier.method_12829(p)
                // An identifier that does not parse gives null, and that entry is skipped.
                if null != t then
                    contents.asScala(k) = byHavingRegistry[Rune].method_63535(t)
        case _ => ()
    
    override def writeData(c: WriteView): Unit =
        // Inverts the map: keys 1 and 2 holding rune A and key 3 holding B give {A: [1, 2], B:
        // [3]}; empty slots are dropped.
        val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        for (k, v) <- palette do
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469("275" + i, ns.method_12836)
            c.method_71469("p" + i, ns.method_12832)
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            // Reads all four heaps at each key and unzips them, so every heap array lines up index
            // by index with the "h" and "d" arrays.
            val (p1, p2) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // missing heap entries are boxed nulls; they are written as 0
            c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
            i += 1

private [mica] object RuneStorage275:
    val shift = RuneShift(275)

    // Fetches or creates the component key "mica:runes275" bound to this class.
    given key: ComponentKey[RuneStorage275] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes275"), classOf[RuneStorage275])
