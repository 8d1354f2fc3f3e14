/*
 * Keeps a world's rune map, from long keys to runes, plus four long-to-int tables keyed the same
 * way, and moves it through save data. The companion object holds the component key and the count
 * of 280 that reading expects. Reading may reset all maps, then fills runes only. Writing groups
 * keys by rune and emits one indexed set of arrays per rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.registry.Registry
import net.minecraft.util.Identifier
import net.minecraft.world.World
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage280:

    val shift: RuneShift.RuneShift = 280
    final given key: ComponentKey[RuneStorage280] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes280"), classOf[RuneStorage280])

end RuneStorage280

private[mica] case class RuneStorage280
(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
)
extends AbstractRuneStorage:
    override type Concrete = RuneStorage280

    // A lookup of an absent key yields EmptyRune rather than null.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit =
        // The flag defaults to true, so reading normally wipes all five maps; with false, loaded
        // runes are laid over existing entries.
        if c.method_71433("m", true)
        then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        end if
        // any other stored count is ignored
        c.method_71425("c", -1L) match
            // Only a stored count of exactly 280 loads anything. Each slot reads a key and a
            // palette index v, then the id stored under "p" + v.
            case RuneStorage280.shift =>
                for
                    i <- 0L until RuneStorage280.shift
                    k = c.method_71425("k" + i, 0)
                    v = c.method_71424("v" + i, 0)
                    p = c.method_71428("p" + v, emptyRuneKey.toString)
                do Option(Identifier.method_12829(p)) foreach: r =>
                        contents(k) = summon[Registry[Rune]].method_63535(r)
            case _ => ()
    end readData

    override def writeData(c: WriteView): Unit =
        // Keys 1 and 5 holding rune A give A -> {1, 5}; the EmptyRune group is removed, so empty
        // cells are never written.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        for case (k, v) <- palette
        do
            val ns = registryFor[Rune].method_10221(k)
            c.method_71469("280" + i, ns.method_12836())
            c.method_71469("p" + i, ns.method_12832())
            // unpackLong splits each key into two parts, stored as parallel arrays.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            // A key missing from a table reads as 0, keeping all six arrays index-aligned.
            val (p1, p2) = v.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x)) ).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
            i += 1
        end for
    end writeData

    override final given ComponentKey[Concrete] = RuneStorage280.key

end RuneStorage280
