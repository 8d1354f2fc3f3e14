/*
 * Persists a per-world component that maps long keys to registered runes, alongside four
 * long-to-int tables, through a Cardinal Components key. Reading may first clear every map, then
 * loads entries only when the stored count equals the shift constant, resolving each stored
 * identifier string through the rune registry. Writing groups keys by rune, drops the empty rune,
 * and emits, under index-numbered field names, each rune's identifier, its unpacked keys and the
 * four table values for those keys.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import RuneShift.*

private [mica]
object RuneStorage712:
    val shift: RuneShift = 712
    /**
     * Fetches or creates the component key for the mica:runes712 identifier, bound to this class.
     */
    final lazy given key: ComponentKey[RuneStorage712] = ComponentRegistry.getOrCreate(net.minecraft.class_2960.method_60655("mica", "runes712"), classOf[RuneStorage712])

private [mica]
case class RuneStorage712(world: World, contents: Long2ObjectMap[Rune] = Duck.mkMap()
                          , heap0: Long2IntMap = Long2IntOpenHashMap()
                          , heap1: Long2IntMap = Long2IntOpenHashMap()
                          , heap2: Long2IntMap = Long2IntOpenHashMap()
                          , heap3: Long2IntMap = Long2IntOpenHashMap()
                        ) extends AbstractRuneStorage:
    override type Concrete = RuneStorage712

    final override lazy given ComponentKey[Concrete] = RuneStorage712.key

    locally:
        // Lookups of absent keys return EmptyRune instead of null.
        contents.defaultReturnValue(EmptyRune)

    import scala.collection.convert.ImplicitConversions.*

    override
    def readData(c: ReadView): Unit = 
        // The m flag defaults to true, so a view without it clears all five maps before loading.
        if c.method_71433("m", true) then {contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear();}
        val count = c.method_71425("c", -1)
        count match
        // Only a count equal to shift is loaded; any other value, including the -1 default, leaves
        // the maps untouched.
        case RuneStorage712.shift =>
            val entries = for i <- 0L until RuneStorage712.shift
                k = c.method_71425(s"k$i", 0)
                v = c.method_71424(s"v$i", 0)
                // The identifier field is chosen by v rather than i, falling back to the empty
                // rune's identifier.
                p = c.method_71428(s"p$v", emptyRuneKey.toString())
            yield (i, k, v, p)
            for (i,k,v,p) <- entries do
                // Unparseable strings give null and are skipped; the Int key k widens to a Long
                // key.
                Option(net.minecraft.class_2960.method_12829(p)).foreach: r =>
                    contents.update(k, byHavingRegistry[Rune].method_63535(r))
        case _ => ()

    override
    def writeData(c: WriteView): Unit =
        // Inverts contents into rune-to-keys, e.g. {1→A, 2→A, 3→EmptyRune} becomes {A→[1, 2]}.
        val palette = contents.groupMap(_(1))(_(0)) - EmptyRune
        var i = 0
        for ((k,v) <- palette) do
            // an identifier
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469(s"712$i", ns.method_12836())
            c.method_71469(s"p$i", ns.method_12832())

            // unpackLong splits each key into two parts, stored as the parallel arrays h and d.
            val (h, l) = v.map(unpackLong(_)).unzip
            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", l.toArray)

            // Reads the four tables in the same key order, so each x array lines up with h and d.
            val (p1, p2) = v.map: l =>
                ((heap0(l), heap1(l)), (heap2(l), heap3(l)))
            .unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip

            // FIXME: prevent writing these if all 0
            c.method_71473(s"x$i" + "0", x0.map(x => if x == null then 0 else (x: Int)).toArray)
            c.method_71473(s"x$i" + "1", x1.map(x => if x == null then 0 else (x: Int)).toArray)
            c.method_71473(s"x$i" + "2", x2.map(x => if x == null then 0 else (x: Int)).toArray)
            c.method_71473(s"x$i" + "3", x3.map(x => if x == null then 0 else (x: Int)).toArray)
            // Advancing once per rune keeps every field name distinct.
            i += 1
