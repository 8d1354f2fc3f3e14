/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side maps, and moves it to
 * and from saved data. readData may first clear every map, then loads entries only when the stored
 * "c" value equals the shared shift. writeData groups keys by rune and writes each group's id,
 * split keys and side-map values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2960

private[mica] case class RuneStorage345(
    val world: World,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
    override type Concrete = RuneStorage345

    // Lookups of absent keys then yield EmptyRune rather than null.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit = {
        // Clearing first makes the read replace the current state instead of adding to it.
        if (c.method_71433("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }

        // Any other "c" value, including the -1 default when it is missing, loads nothing.
        c.method_71425("c", -1L) match {
            case RuneStorage345.shift =>
                (0L until RuneStorage345.shift).map { i =>
                    val k = c.method_71425(s"k$i", 0L)
                    val v = c.method_71424(s"v$i", 0)
                    // The rune name is found through the entry's v index, so entries sharing a v
                    // share one name; a missing name falls back to the empty rune's key.
                    val p = c.method_71428(s"p$v", emptyRuneKey.toString)

                    (i, k, v, p)
                }.foreach {
                    case (i, k, v, p) =>
                        val t = class_2960.method_12829(p)
                        // A name that fails to parse gives null, so that entry is skipped.
                        Option(t).foreach(r => contents(k) = registryFor[Rune].method_63535(r))
                }
            case _ =>
        }
    }

    override def writeData(c: WriteView): Unit = {
        // For example, {1→A, 2→A, 3→B} gives A→[1,2] and B→[3]; explicit EmptyRune entries are
        // dropped.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune

        var i = 0
        palette.foreach {
            case (k, v) =>
                val ns = registryFor[Rune].method_10221(k)
                c.method_71469(s"345$i", ns.method_12836)
                c.method_71469(s"p$i", ns.method_12832)

                // h, l and the x arrays below all follow v's order, so index j refers to the same
                // key in each.
                val (h, l) = v.map(unpackLong).unzip
                c.method_71473(s"h$i", h.toArray)
                c.method_71473(s"d$i", l.toArray)

                val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
                val (x0, x1) = p1.unzip
                val (x2, x3) = p2.unzip
                // missing heap entries are written as 0
                c.method_71473(s"x${i}0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
                c.method_71473(s"x${i}1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
                c.method_71473(s"x${i}2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
                c.method_71473(s"x${i}3", x3.toArray.map(x => if (x == null) 0 else x.intValue))

                i += 1
        }
    }

    override given ComponentKey[Concrete] = RuneStorage345.key
}

private[mica] object RuneStorage345 {
    val shift = RuneShift(345)
    given key: ComponentKey[RuneStorage345] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes345"), classOf[RuneStorage345])
}
