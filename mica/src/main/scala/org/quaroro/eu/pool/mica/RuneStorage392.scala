/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side tables, and moves them
 * through a component's read and write hooks. Reading may first clear all five maps, then loads
 * runes only when the stored count equals the shift constant, resolving each identifier string
 * through the rune registry. Writing groups keys by rune, so each rune's identifier is written
 * once, followed by its split keys and their four side-table values. The companion object supplies
 * the component key that binds this class to the registry.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_1937
import net.minecraft.class_11372
import net.minecraft.class_2385
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import RuneShift.RuneShift
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage392(world : class_1937,
                                        contents : Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0 : Long2IntMap             = Long2IntOpenHashMap(),
                                        heap1 : Long2IntMap             = Long2IntOpenHashMap(),
                                        heap2 : Long2IntMap             = Long2IntOpenHashMap(),
                                        heap3 : Long2IntMap             = Long2IntOpenHashMap()
                                       ) extends AbstractRuneStorage:
    // Lookups of absent keys return EmptyRune rather than null.
    contents.defaultReturnValue(EmptyRune)
    override type Concrete = RuneStorage392

    final override given ComponentKey[Concrete] = RuneStorage392.key

    override def readData(c : class_11368) =
        // When this returns true, all five maps are emptied, so loaded entries replace old ones
        // instead of merging with them.
        if c.method_71433("m", true) then
            contents.clear() ; heap0.clear() ; heap1.clear() ; heap2.clear() ; heap3.clear()

        // Only a count equal to shift triggers loading; any other value leaves the maps as they
        // are after the step above.
        c.method_71425("c", -1) match
            case RuneStorage392.shift =>
                for
                    i <- 0L until RuneStorage392.shift
                    k = c.method_71425(s"k$i", 0)
                    v = c.method_71424(s"v$i", 0)
                    // The path is looked up by v, not i, so entries with the same v share one
                    // identifier.
                    p = c.method_71428(s"p$v", emptyRuneKey.toString)
                do
                    val t = class_2960.method_12829(p)
                    // A null parse result yields None, so that entry is skipped.
                    for r <- Option(t) do
                        contents(k) = summon[class_2385[Rune]] method_63535 r
            case _ => ()

    override def writeData(c : class_11372) =
        // Inverts the map, e.g. {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}; EmptyRune is dropped.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i       = 0
        for
            (k, v) <- palette
        do
            val ns = registryFor[Rune] method_10221 k
            c.method_71469(s"392$i", ns.method_12836)
            c.method_71469(s"p$i", ns.method_12832)
            // unpackLong splits each key into two halves, written as parallel arrays.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", l.toArray)
            // Side-table values are gathered in the same key order, so each x array lines up with
            // the h and d arrays.
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)),
                                       (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // missing entries are written as 0
            c.method_71473(s"x$i" + "0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x$i" + "1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x$i" + "2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x$i" + "3", x3.toArray.map(_.asInstanceOf[Int]))
            i += 1
        end for

private[mica] object RuneStorage392:
    /**
     * Also the exact entry count readData expects.
     */
    val shift : RuneShift = 392
    given key : ComponentKey[RuneStorage392] =
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes392"), classOf[RuneStorage392])
