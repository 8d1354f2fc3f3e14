/*
 * Keeps a per-world map from packed long keys to runes, plus four long-to-int side tables keyed
 * the same way, and moves it through save data as a registered component. readData may first wipe
 * every map. Then, only when the count tag equals the storage's shift of 60, it rebuilds the rune
 * map from 60 indexed key, index and identifier entries. writeData groups keys by rune and drops
 * empty runes. It then writes one numbered block per rune, holding its identifier, its keys split
 * by unpackLong, and the four side-table values for those keys in the same order.
 */
package org.quaroro.eu.pool.mica

import collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}

private[mica] case class RuneStorage60 (world: World,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
                                        heap0   : Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1   : Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2   : Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3   : Long2IntMap = new Long2IntOpenHashMap())
extends     AbstractRuneStorage
{
    override type Concrete = RuneStorage60

    final override given ComponentKey[Concrete] = RuneStorage60.key

    // Lookups of absent keys return EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit =
    {
        // With the flag absent it defaults to true, so a load replaces all five maps; only an
        // explicit false keeps existing entries and loads on top of them.
        if c.method_71433("m", true) then { contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear() }

        c.method_71425("c", -1L)
        match
        {
            // This is a stable-identifier pattern, so it matches only a stored value equal to 60;
            // a missing tag reads as -1 and nothing is loaded.
            case RuneStorage60.shift =>
            {
                for (i, k, v, p) <- for {
                                        i <- 0L until RuneStorage60.shift

                                        k = c.method_71425(s"k$i", 0)
                                        v = c.method_71424(s"v$i", 0)
                                        // The identifier is fetched by the stored index v, not by
                                        // i, so several slots can point at one identifier entry.
                                        p = c.method_71428(s"p$v", emptyRuneKey.toString)
                                    }
                                    yield (i, k, v, p)
                do
                {
                    // Unparsable identifiers are skipped
                    Option(Identifier.method_12829(p))
                    .foreach(
                        r => 
                        {
                            // A later slot with the same key overwrites an earlier one.
                            contents.update(k, byHavingRegistry[Rune].method_63535(r))
                        }
                    )
                }
            }
            case _ => ()
        }
    }

    override def writeData(c: WriteView): Unit =
    {
        // Positions grouped by rune; empty runes are not written
        val palette = contents.groupMap
                      (
                          _._2
                      )
                      (
                          _._1
                      ) - EmptyRune

        // The block number counts distinct non-empty runes, in the grouped map's iteration order.
        var i = 0
        for
        (
            (k, v) <- palette
        )
        {
            val ns = registryFor[Rune].method_10221(k)

            c.method_71469(s"60$i", ns.method_12836())
            c.method_71469(s"p$i", ns.method_12832())

            // Each key splits into two parts, written as parallel arrays, so position n in both
            // arrays describes one key.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", l.toArray)

            // A key missing from a side table yields that table's default return value, which is 0
            // unless changed.
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x01, x11) = p1.unzip
            val (x21, x31) = p2.unzip

            c.method_71473(s"x${i}0", x01.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}1", x11.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}2", x21.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}3", x31.toArray.map(_.asInstanceOf[Int]))

            i += 1
        }
    }
}

private[mica] object RuneStorage60:

    /**
     * The key is registered under the mica namespace as runes60, and the given instance backs the
     * class's component key.
     */
    given key: ComponentKey[RuneStorage60] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes60"),
                                                                           classOf[RuneStorage60])

    val shift: RuneShift.RuneShift = 60
