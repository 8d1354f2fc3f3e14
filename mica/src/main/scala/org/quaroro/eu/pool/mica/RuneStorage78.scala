/*
 * Keeps a per-world component that maps packed long positions to runes, alongside four long-to-int
 * maps keyed the same way. readData fills these maps from a ReadView, and writeData groups
 * positions by rune and writes each group with its positions and heap values. The companion object
 * registers the component key under the id "mica:runes78" and holds the entry count that readData
 * checks for.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.given

import org.ladysnake.cca.api.v3.component.{ ComponentKey, ComponentRegistry }

import net.minecraft.world.World
import net.minecraft.class_2960 as ResourceLocation
import net.minecraft.class_2385
import net.minecraft.storage.{ ReadView, WriteView }

import RuneShift.RuneShift

private[mica] case class RuneStorage78(world: World,
                                       contents: it.unimi.dsi.fastutil.longs.Long2ObjectMap[Rune] = Duck.mkMap(),
                                       heap0: it.unimi.dsi.fastutil.longs.Long2IntMap = it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap(),
                                       heap1: it.unimi.dsi.fastutil.longs.Long2IntMap = it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap(),
                                       heap2: it.unimi.dsi.fastutil.longs.Long2IntMap = it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap(),
                                       heap3: it.unimi.dsi.fastutil.longs.Long2IntMap = it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap()) extends AbstractRuneStorage:
    override type Concrete = RuneStorage78

    // Lookups of absent positions yield EmptyRune rather than null, so EmptyRune also means "no
    // rune here".
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView) =
        // When "m" is absent the flag defaults to true; a false value keeps existing entries, and
        // read entries are merged over them.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()

        // Only a stored count of 78 entries is accepted
        (c.method_71425("c", -1): @unchecked) match
        // Any other value read for "c" falls to the default case and is
        // skipped.
        case RuneStorage78.shift =>
            (0L until RuneStorage78.shift)
                .map: i =>
                    val k = c.method_71425(s"k$i", 0L)
                    val v = c.method_71424(s"v$i", 0)
                    // The id string is looked up by the value v, not by i, so several entries can
                    // share one id; a missing id falls back to the empty rune's key.
                    val p = c.method_71428(s"p$v", emptyRuneKey.toString)
                    (i, k, v, p)
                .foreach: (_, k, _, p) =>
                    val t = ResourceLocation.method_12829(p)
                    // A null parse result leaves that position unchanged.
                    Option(t) foreach:
                        r => contents.update(k, summon[class_2385[Rune]].method_63535(r))
        case _ => ()
    end readData

    override def writeData(c: WriteView) =
        // Groups positions by rune, e.g. {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}; EmptyRune's
        // group is dropped and never written.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i       = 0
        // Per palette entry: rune id, unpacked positions and the four heap values
        palette foreach:
            case (k, v) =>
                val ns = registryFor[Rune].method_10221(k)
                c.method_71469(s"78$i", ns.method_12836())
                c.method_71469(s"p$i", ns.method_12832())
                // h and l stay index-aligned with v, so position j of a group is (h(j), l(j)).
                val (h, l) = v.map(_.unpackLong).unzip
                c.method_71473(s"h$i", h.toArray)
                c.method_71473(s"d$i", l.toArray)
                // A position absent from a heap gives that map's default return value, which is 0
                // unless changed.
                val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
                val (x0, x1) = p1.unzip
                val (x2, x3) = p2.unzip
                c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
                c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
                c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
                c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
                i += 1
    end writeData

    final override given ComponentKey[Concrete] = RuneStorage78.key
end RuneStorage78

private[mica] object RuneStorage78:
    /**
     * The count that readData requires under "c".
     */
    val shift: RuneShift = 78

    final given key: ComponentKey[RuneStorage78] =
        ComponentRegistry.getOrCreate(ResourceLocation.method_60655("mica", "runes78"), classOf[RuneStorage78])
end RuneStorage78
