/*
 * Keeps a per-world table from packed long positions to runes, plus four int maps keyed by the
 * same positions, and registers it as a component under "mica:runes253". readData clears all five
 * maps unless the stored flag "m" is false. It then fills contents only when the stored "c" value
 * matches the shift. writeData groups positions by rune and writes indexed keys per rune.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs._
import net.minecraft.class_2960
import net.minecraft.registry.Registry
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

private[mica] object RuneStorage253 {
    val shift: RuneShift.RuneShift = RuneShift(253)

    /**
     * Component key fixed to the "mica:runes253" id; also exposed through the instance's given
     * Concrete key.
     */
    given key: ComponentKey[RuneStorage253] = ComponentRegistry.getOrCreate(
        class_2960.method_60655("mica", "runes253"),
        classOf[RuneStorage253]
    )
}

private[mica] case class RuneStorage253(
    override val world: World,
    override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    override val heap0: Long2IntMap = Long2IntOpenHashMap(),
    override val heap1: Long2IntMap = Long2IntOpenHashMap(),
    override val heap2: Long2IntMap = Long2IntOpenHashMap(),
    override val heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
    override type Concrete = RuneStorage253

    override final given ComponentKey[Concrete] = RuneStorage253.key

    // Lookups of absent positions yield EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit = {
        // A missing "m" defaults to true, so the maps are cleared and the read replaces the old
        // state.
        if c.method_71433("m", true) then {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }
        // A missing "c" reads as -1, which falls to the no-op case unless it equals the shift.
        val l = c.method_71425("c", -1L)
        l match
            case RuneStorage253.shift =>
                for {
                    i <- 0L until RuneStorage253.shift
                    k = c.method_71425(s"k$i", 0L)
                    v = c.method_71424(s"v$i", 0)
                    // The rune id is looked up by the read value v, not by i; a missing entry
                    // falls back to emptyRuneKey's string.
                    p = c.method_71428(s"p$v", emptyRuneKey.toString)
                } {
                    val t = class_2960.method_12829(p)
                    // Parsing can yield null for a malformed id, so such entries are skipped, not
                    // stored.
                    Option(t).foreach { r =>
                        contents(k) = summon[Registry[Rune]].method_63535(r)
                    }
                }
            case _ => ()
    }
    // One entry per distinct rune: its id, the unpacked positions and the four heap values per position.
    override def writeData(c: WriteView): Unit = {
        // EmptyRune entries are dropped, so empty positions are not written. For example, {1→A,
        // 2→A, 3→B} becomes A→[1,2], B→[3].
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i: Int = 0
        for {
            (k, v) <- palette
        } {
            val ns = registryFor[Rune].method_10221(k)
            c.method_71469(s"253$i", ns.method_12836)
            c.method_71469(s"p$i", ns.method_12832)
            // Both halves keep v's order, so h and d entries line up with the x arrays below.
            val (h, l) = v.map(unpackLong(_)).unzip
            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", l.toArray)
            val (l01, l23) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (l0, l1) = l01.unzip
            val (l2, l3) = l23.unzip
            // Null heap values are written as 0.
            c.method_71473(s"x${i}0", l0.toArray.map(x => if x == null then 0 else x))
            c.method_71473(s"x${i}1", l1.toArray.map(x => if x == null then 0 else x))
            c.method_71473(s"x${i}2", l2.toArray.map(x => if x == null then 0 else x))
            c.method_71473(s"x${i}3", l3.toArray.map(x => if x == null then 0 else x))
            i += 1
        }
    }
}
