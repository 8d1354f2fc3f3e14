/*
 * Stores a rune for each long key of a world as a component, next to four long-to-int maps, and
 * moves them to and from saved views. readData can clear all five maps first, and it loads entries
 * only when the stored count equals shift. writeData groups keys by rune, drops the empty rune and
 * writes each rune's identifier parts, its split keys and its four heap values. The companion
 * holds shift and the registered component key that the given instance returns.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import RuneShift.RuneShift
import Duck.*

/**
 * The four heaps are per-key int maps, and writeData reads all four of them for every key of a
 * rune.
 */
private[mica] case class RuneStorage742(world: World,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap)
extends AbstractRuneStorage:
    // With this default, a missing key reads as EmptyRune rather than null, and writeData drops
    // that group.
    contents.defaultReturnValue(EmptyRune)
    override type Concrete = RuneStorage742
    override def readData(c: ReadView): Unit =
        // When the flag read under m is true, all five maps are emptied first, so the load
        // replaces the old data instead of merging into it.
        if c.method_71433(s"m", true) then
            contents.clear
            heap0.clear
            heap1.clear
            heap2.clear
            heap3.clear
        val count = c.method_71425(s"c", -1)
        count match
            // only the layout with 742 entries is understood
            case RuneStorage742.shift =>
                var i = 0L
                while i < RuneStorage742.shift do
                    val k = c.method_71425(s"k${i}", 0)
                    val v = c.method_71424(s"v${i}", 0)
                    // The rune id is looked up by v, so several k entries can share one id.
                    val p = c.method_71428(s"p${v}", emptyRuneKey.toString)
                    val t = Identifier.method_12829(p)
                    // A string that does not parse gives null, and that entry is skipped, which
                    // keeps any old value for k.
                    if t != null then
                        contents.update(k, byHavingRegistry[Rune].method_63535(t))
                    i += 1
            case _ => ()
    override def writeData(c: WriteView): Unit =
        // Inverts contents into a map from rune to its keys, so keys 1 and 5 holding rune A give A
        // -> [1, 5].
        val palette = contents
            .groupMap(_._2)(_._1) - EmptyRune
        // Each rune gets one index i, which suffixes all of its written fields.
        var i = 0
        palette.foreach((k, v) =>
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469(s"742${i}", ns.method_12836())
            c.method_71469(s"p${i}", ns.method_12832())
            val (h, l) = v.map(x => unpackLong(x)).unzip
            c.method_71473(s"h${i}", h.toArray)
            c.method_71473(s"d${i}", l.toArray)
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
            i += 1
        )
    final override given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage742.key
private[mica] object RuneStorage742:
    val  shift: RuneShift = 742
    /**
     * The component is registered under mica:runes742.
     */
    final given key: ComponentKey[RuneStorage742] = ComponentRegistry.getOrCreate(
        Identifier.method_60655("mica", "runes742"),
        classOf[RuneStorage742])
