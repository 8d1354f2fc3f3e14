/*
 * Keeps a per-world map from long keys to Rune values, with four long-to-int side tables, and
 * moves them to and from serialized data through the c parameter. readData can clear every map,
 * then fills contents only when the stored "c" value equals RuneStorage595.shift. writeData groups
 * keys by rune and writes, for each rune, its id and per-key arrays under indexed names. The
 * companion object supplies the version marker and the component key.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import net.minecraft.class_11372
import net.minecraft.class_11368
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import Duck.*
import RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap

private[mica] case class RuneStorage595(
        world: class_1937,
        contents: Long2ObjectMap[Rune] = mkMap[Rune](),
        heap0: Long2IntMap = new Long2IntOpenHashMap(),
        heap1: Long2IntMap = new Long2IntOpenHashMap(),
        heap2: Long2IntMap = new Long2IntOpenHashMap(),
        heap3: Long2IntMap = new Long2IntOpenHashMap()
        ) extends AbstractRuneStorage {
    override type Concrete = RuneStorage595
    // Lookups of absent keys return EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: class_11368): Unit = {
        // When "m" is true or absent, all five maps are emptied, so loaded entries replace old
        // ones; when false, loaded keys overwrite existing entries.
        if (c.method_71433("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }
        // only the 595 layout is understood; any other version is ignored
        c.method_71425("c", -1L) match {
            case RuneStorage595.shift => for {
                    i <- 0L until RuneStorage595.shift
                    k = c.method_71425("k" + i, 0L)
                    v = c.method_71424("v" + i, 0)
                    p = c.method_71428("p" + v, emptyRuneKey.toString())
                    // A null parse result yields no value, so that pair is skipped.
                    t <- Option(class_2960.method_12829(p))
                } contents(k) = byHavingRegistry[Rune].method_63535(t)
            case _ => ()
        }
    }
    override def writeData(c: class_11372): Unit = {
        // Inverts contents into rune to keys and drops EmptyRune; for example {1->A, 2->A, 3->B}
        // gives {A->[1,2], B->[3]}.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        for ((k, v) <- palette) {
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469("595" + i, ns.method_12836())
            c.method_71469("p" + i, ns.method_12832())
            // Each key is split by unpackLong into a pair, written as two arrays in v's order.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            // Four heap values per key are gathered so each array lines up with the h and d
            // positions.
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)),(heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // missing heap entries are written as 0
            c.method_71473("x" + i + "0", x0.toArray.map(x => if (x eq null) 0 else x.intValue()))
            c.method_71473("x" + i + "1", x1.toArray.map(x => if (x eq null) 0 else x.intValue()))
            c.method_71473("x" + i + "2", x2.toArray.map(x => if (x eq null) 0 else x.intValue()))
            c.method_71473("x" + i + "3", x3.toArray.map(x => if (x eq null) 0 else x.intValue()))
            // Gives each palette entry its own suffix.
            i += 1
        }
    }

    override given ComponentKey[Concrete] = RuneStorage595.key
}
private[mica] object RuneStorage595 {
    val shift: RuneShift = RuneShift(595)
    /**
     * Looks up or creates the key registered under mica:runes595.
     */
    given key: ComponentKey[RuneStorage595] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes595"), classOf[RuneStorage595])
}
