/*
 * Keeps a per-world component mapping packed long keys to Rune values, alongside four long-to-int
 * tables. readData may first wipe all five maps, then loads numbered entries only when the stored
 * "c" code equals the companion's shift. writeData groups keys by rune and writes one numbered
 * block per rune: its identifier, its split keys and the four table values for each key.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import scala.collection.convert.ImplicitConversions.given

import RuneShift.*

/** A Map-like object associating Key-points to a Rune. */
private[mica] case class RuneStorage498(
    val world: class_1937,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    val heap0: Long2IntMap = Long2IntOpenHashMap(),
    val heap1: Long2IntMap = Long2IntOpenHashMap(),
    val heap2: Long2IntMap = Long2IntOpenHashMap(),
    val heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage{

    override type Concrete = RuneStorage498

    // Absent keys then read as EmptyRune instead of null, which is also why writeData can drop
    // EmptyRune from the palette.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: class_11368): Unit = {
        // Flag "m" defaults to true, so data lacking it replaces the whole state; an explicit
        // false merges loaded entries into the existing maps.
        if (c.method_71433("m", true)){
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }

        val code = c.method_71425("c", -1)
        (code: @unchecked) match {
            case RuneStorage498.shift =>
                for{
                    i <- 0L until RuneStorage498.shift
                    k = c.method_71425("k" + i, 0)
                    v = c.method_71424("v" + i, 0)
                    // Each entry's v chooses which "p" string names its rune; a string that fails
                    // to parse as an identifier skips that entry through the Option.
                    p = c.method_71428("p" + v, emptyRuneKey.toString)
                    r <- Option(class_2960.method_12829(p))
                } contents.update(k, byHavingRegistry[Rune].method_63535(r))
            case _ => ()
        }
    }

    override def writeData(c: class_11372): Unit = {
        // Inverts contents to rune -> keys, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        for((k,v) <- palette) {
            val ns = registryFor[Rune].method_10221(k)
            c.method_71469("498"+i, ns.method_12836())
            c.method_71469("p"+i, ns.method_12832())
            // unpackLong splits each key in two, stored as parallel arrays "h"+i and "d"+i.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            // Tables are read per key in order, so index j of every x array belongs to this rune's
            // j-th key.
            val (p1, p2) = v.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x)) ).unzip
            val (x0,x1) = p1.unzip
            val (x2,x3) = p2.unzip
            // missing heap entries (null) are written as 0
            c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
            i += 1
        }
    }

    final override given ComponentKey[Concrete] = RuneStorage498.key
}

private[mica] object RuneStorage498 {
    val shift: RuneShift.RuneShift = 498

    final given key: ComponentKey[RuneStorage498] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes498"), classOf[RuneStorage498])
}
