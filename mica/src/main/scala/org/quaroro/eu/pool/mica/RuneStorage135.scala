/*
 * Keeps, per world, a map from packed long positions to runes plus four long-to-int tables keyed
 * the same way, and loads and saves them through storage views as a component under the
 * companion's key. Loading may first clear all five maps, then restores runes only when the stored
 * "c" value equals the shift constant. Saving groups positions by rune, numbers each rune in
 * iteration order, and writes its identifier parts, its split positions and its four table values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.registry.MutableRegistry
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] object RuneStorage135:
    val shift: RuneShift.RuneShift = RuneShift(135)

    /**
     * The id is fixed as mica:runes135, and the instance's given returns this same key.
     */
    final given key: ComponentKey[RuneStorage135] =
        ComponentRegistry.getOrCreate(Identifier.of("mica", "runes135"), classOf[RuneStorage135])

private[mica] case class RuneStorage135(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
    // Missing keys read back as EmptyRune instead of null, which is why writeData can drop
    // EmptyRune as meaning no rune.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage135

    final override given ComponentKey[Concrete] = RuneStorage135.key

    override def readData(c: ReadView) =
        // Because true is the fallback, an absent flag also clears, so loaded entries replace the
        // old ones; only an explicit false merges them over existing entries.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        (c.method_71425("c", -1): @unchecked) match
            case RuneStorage135.shift =>
                for
                    i <- 0L until RuneStorage135.shift
                    k = c.method_71425("k" + i, 0)
                    v = c.method_71424("v" + i, 0)
                    // If the string fails to parse, tryParse yields null, the Option is empty and
                    // that entry is skipped.
                    p = c.method_71428("p" + v, emptyRuneKey.toString)
                    r <- Option(Identifier.tryParse(p))
                do
                    contents(k) = summon[MutableRegistry[Rune]].method_63535(r)
            case _ => ()

    override def writeData(c: WriteView) =
        // Positions grouped by rune, empty runes left out
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        // Numbers runes in palette order, tying together one rune's "135", "p", "h", "d" and "x"
        // keys.
        var i = 0
        palette.foreach:
            (k, v) =>
                val ns = registryFor[Rune].method_10221(k)
                c.method_71469("135" + i, ns.method_12836)
                c.method_71469("p" + i, ns.method_12832)
                // unpackLong splits each position into two parts kept as parallel arrays, so index
                // j of "h"+i and "d"+i describe one position.
                val (h, l) = v.map(unpackLong).unzip
                c.method_71473("h" + i, h.toArray)
                c.method_71473("d" + i, l.toArray)
                val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
                val (x0, x1) = p1.unzip
                val (x2, x3) = p2.unzip
                // Keys join digits as strings: for i = 2 this writes "x20", then "x21" up to
                // "x23".
                c.method_71473("x" + i + 0, x0.toArray.map(_.asInstanceOf[Int]))
                c.method_71473("x" + i + 1, x1.toArray.map(_.asInstanceOf[Int]))
                c.method_71473("x" + i + 2, x2.toArray.map(_.asInstanceOf[Int]))
                c.method_71473("x" + i + 3, x3.toArray.map(_.asInstanceOf[Int]))
                i += 1
