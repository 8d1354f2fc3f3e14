/*
 * Attaches a per-world component that maps packed long positions to runes and keeps four parallel
 * long-to-int maps of per-position values. readData can first clear every map, then fills contents
 * from the rune registry, but only when the stored "c" value equals the object's shift. writeData
 * groups positions by rune, drops EmptyRune, and writes each group's id, its split positions and
 * its four map values under keys numbered by group.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import RuneShift.RuneShift

//noinspection ScalaUnusedSymbol,ScalaWeakerAccess
private[mica] object RuneStorage304:
    val shift: RuneShift = 304

    /**
     * Created or fetched under the "mica" namespace on first use and exposed as a given for
     * component lookups.
     */
    final lazy given key: ComponentKey[RuneStorage304] =
        ComponentRegistry.getOrCreate(
            class_2960.method_60655("mica", "runes304"),
            classOf[RuneStorage304],
        )
end RuneStorage304

private[mica] case class RuneStorage304(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
    override type Concrete = RuneStorage304

    // Reading a position that holds no rune returns EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit =
        // "m" defaults to true, so data without the flag replaces all five maps, while false loads
        // onto the existing entries.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        end if
        // "c" defaults to -1, which never equals shift, so data without it loads nothing.
        val shift = c.method_71425("c", -1L)
        shift match
            // Slot i gives position k$i and index v$i, and the id is read from p$v, so several
            // slots can share one id; ids that fail to parse are skipped.
            case RuneStorage304.shift =>
                (0L until RuneStorage304.shift)
                    .map(i =>
                        val k = c.method_71425(s"k$i", 0L)
                        val v = c.method_71424(s"v$i", 0)
                        val p = c.method_71428(s"p$v", emptyRuneKey.toString())
                        (i, k, v, p)
                    )
                    .foreach((_, k, _, p) =>
                        Option(class_2960.method_12829(p)).foreach(r =>
                            contents.update(k, byHavingRegistry[Rune].method_63535(r))
                        )
                    )
            case _ => ()
    end readData

    override def writeData(c: WriteView): Unit =
        // For example {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        // Per palette entry: the rune's id, its packed positions and the four heap values at each position
        for (k, v) <- palette do
            val ns = registryFor[Rune].method_10221(k)
            c.method_71469(s"304$i", ns.method_12836())
            c.method_71469(s"p$i", ns.method_12832())
            // Each position is split by unpackLong into a pair; the first parts go to h$i and the
            // second parts to d$i, in v's order.
            val (h, l) = v.map(unpackLong(_)).unzip
            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", l.toArray)
            // Kept in v's order so index j of every x array matches position j of h$i and d$i.
            val (p1, p2) = v.map(x =>
                ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
            ).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
            i += 1
        end for
    end writeData

    final override given ComponentKey[Concrete] = RuneStorage304.key
end RuneStorage304
