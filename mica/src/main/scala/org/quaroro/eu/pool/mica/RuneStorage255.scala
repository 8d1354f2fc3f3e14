/*
 * Holds a World's map from long keys to Rune values, plus four long-to-int side maps, and saves
 * and loads them through read/write views. writeData groups keys by rune and writes one indexed
 * block per distinct rune. readData can clear every map, then rebuilds contents from a counted
 * list of entries.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2ObjectMap as JLong2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap as JLong2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap as JLong2IntOpenHashMap
import org.ladysnake.cca.api.v3.component.ComponentKey as Key
import org.ladysnake.cca.api.v3.component.ComponentRegistry as Registry
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World

private[mica] object RuneStorage255:
    /** The shift constant for this storage's capacity. */
    val shift = RuneShift(255)

    given key: Key[RuneStorage255] = Registry.getOrCreate(Identifier.method_60655("mica", "runes255"), classOf[RuneStorage255])
end RuneStorage255

private[mica] case class RuneStorage255(
    world: World,
    contents: JLong2ObjectMap[Rune] = Duck.mkMap[Rune](),
    heap0: JLong2IntMap = new JLong2IntOpenHashMap(),
    heap1: JLong2IntMap = new JLong2IntOpenHashMap(),
    heap2: JLong2IntMap = new JLong2IntOpenHashMap(),
    heap3: JLong2IntMap = new JLong2IntOpenHashMap(),
) extends AbstractRuneStorage:
    import RuneStorage255.given

    override type Concrete = RuneStorage255

    final override given given_ComponentKey_Concrete: Key[Concrete] = RuneStorage255.key

    // Absent keys read back as EmptyRune instead of null, and writeData drops EmptyRune, so such
    // entries are not written.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit =
        // The flag falls back to true, so unless a view sets it false, loading replaces all five
        // maps instead of merging into them.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        
        // Entries load only for a count of exactly 255; an absent count (fallback -1) or any other
        // value loads nothing.
        val n = c.method_71425("c", -1L)
        n match
            case 255L =>
                (0L until 255)
                    .map(i => {
                        val k = c.method_71425(s"k${i}", 0L)
                        val v = c.method_71424(s"v${i}", 0)
                        // The path is looked up by the entry's value, not its index: entries with
                        // v0 = 3 and v1 = 3 both read p3.
                        val p = c.method_71428(s"p${v}", emptyRuneKey.toString())
                        (i, k, v, p)
                    }).foreach { (idx, key, value, path) =>
                        val r = Identifier.method_12829(path)
                        // write the contents in directly
                        Option(r).foreach { r =>
                            contents(key) = Rune.registry.method_63535(r)
                        }
                    }
            case _ => ()
    end readData

    override def writeData(c: WriteView): Unit =
        // invert contents, minus defaults
        val palette = contents
            .groupMap(_._2)(_._1)
            - EmptyRune
        // for each value to key mapping
        var i = 0
        // Each distinct rune takes the next index from 0: contents {1→A, 2→A, 5→B} gives A→[1, 2]
        // and B→[5], ordered by map iteration.
        palette.foreach { (k, v) =>
            // prefix the namespace key with `255` as a sort of magic number
            val ns = registryFor[Rune].method_10221(k)
            c.method_71469(s"255${i}", ns.method_12836())
            c.method_71469(s"p${i}", ns.method_12832())

            val (h, l) = v.map(unpackLong(_)).unzip

            c.method_71473(s"h${i}", h.toArray)
            c.method_71473(s"d${i}", l.toArray)

            // Side-map values follow the same key order as h and d, so position j in every array
            // describes one key.
            val (p1, p2) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            
            // missing entries are written as 0
            c.method_71473(s"x${i}0", x0.toArray.map(x => x.asInstanceOf[Int]))
            c.method_71473(s"x${i}1", x1.toArray.map(x => x.asInstanceOf[Int]))
            c.method_71473(s"x${i}2", x2.toArray.map(x => x.asInstanceOf[Int]))
            c.method_71473(s"x${i}3", x3.toArray.map(x => x.asInstanceOf[Int]))
            i = i + 1
        }
    end writeData
end RuneStorage255
