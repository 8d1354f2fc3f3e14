/*
 * Keeps a world's runes in a map keyed by packed long positions, alongside four long-to-int maps,
 * as a component registered under "mica:runes79". readData can clear all five maps, then fill the
 * rune map from indexed entries 0 to 78. writeData emits one indexed group per distinct non-empty
 * rune: its registry id, its positions split by unpackLong and the four heap values for each
 * position.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import net.minecraft.util.Identifier
import net.minecraft.world.World
import net.minecraft.storage.WriteView
import net.minecraft.storage.ReadView

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import Duck.mkMap

// The four heap maps are not read back by readData; writeData only reads them at positions that
// hold a non-empty rune.
private [mica] case class RuneStorage79(
    val world: World, 
    val contents: Long2ObjectMap[Rune] = mkMap(), 
    val heap0: Long2IntMap = new Long2IntOpenHashMap, 
    val heap1: Long2IntMap = new Long2IntOpenHashMap, 
    val heap2: Long2IntMap = new Long2IntOpenHashMap, 
    val heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
    override type Concrete = RuneStorage79
    final override given ComponentKey[Concrete] = RuneStorage79.key

    // positions without an entry read as the empty rune
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit = {
        // The default true means a view without "m" also clears every map before loading.
        if (c.method_71433("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }
        // Entries load only when "c" equals shift (79); any other value, including the missing-key
        // default -1, leaves the maps as they are.
        c.method_71425("c", -1L) match {
            case RuneStorage79.shift =>
                for 
                    r <- 0L until RuneStorage79.shift
                    k  = c.method_71425("k" + r, 0L)
                    v  = c.method_71424("v" + r, 0)
                    p  = c.method_71428("p" + v, emptyRuneKey.toString())
                do
                    // A null parse result is skipped, so that position keeps its prior rune or
                    // reads as EmptyRune.
                    Option(Identifier.method_12829(p)).foreach { r =>
                        contents(k) = byHavingRegistry[Rune].method_63535(r)
                    }
            case _ => ()
        }
    }
    override def writeData(c: WriteView): Unit = {
        // group positions by the rune stored at them, skipping empty runes
        val palette: Map[Rune, scala.collection.mutable.Iterable[java.lang.Long]] = contents.groupMap(_._2)(_._1) - EmptyRune
        // Shared suffix for every key of one group; group order follows the palette map's
        // iteration order.
        var i: Int = 0
        palette.foreach { (k, v) =>
            val ns = registryFor[Rune].method_10221(k)
            c.method_71469("79" + i, ns.method_12836())
            c.method_71469("p" + i,  ns.method_12832()) 
            // h and l keep the same order as v, so index j in each array refers to the same
            // position.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            // A fastutil map returns its default value (0 unless changed) for absent keys, so a
            // position with only heap0 set to 5 writes 5, 0, 0, 0.
            val (p1, p2) = v.map {k =>
                ((heap0(k), heap1(k)), (heap2(k), heap3(k)))
            }.unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
            i = i + 1
        }
    }

private [mica] object RuneStorage79:
    // Equals the value readData requires under "c".
    val shift: RuneShift.RuneShift = 79
    final given key: ComponentKey[RuneStorage79] = 
        ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes79"), nn(classOf[RuneStorage79]))
