/*
 * Holds rune data for a world as a map from long keys to runes, plus four int maps over the same
 * keys, and stores it as a component. writeData groups keys by rune into numbered palette entries
 * and writes each entry's key halves and int-map values as parallel arrays. readData may clear
 * every map first, then refills contents only when the stored "c" value matches the companion's
 * shift. The companion supplies the component key that the instance's given exposes.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private[mica] case class RuneStorage334(
    override val world: World,
    override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

    // Absent keys then read as EmptyRune rather than null, so a lookup for any position yields a
    // rune.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage334

    override def readData(c: ReadView): Unit =
        // Clear even if version mismatches.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        end if
        // Reads -1 when "c" is absent, so unversioned data falls to the empty case and leaves the
        // maps as the clear above left them.
        val version = c.method_71425("c", -1L)
        version match
        case RuneStorage334.shift ⇒
            (0L until RuneStorage334.shift)
                .map(i ⇒
                    val k = c.method_71425(s"k$i", 0L)
                    val v = c.method_71424(s"v$i", 0) // palette key
                    val p = c.method_71428(s"p$v", emptyRuneKey.toString) // palette value
                    (i, k, v, p)
                )
                .foreach((i, k, v, p) ⇒
                    val t = class_2960.method_12829(p)
                    Option(t).foreach(t ⇒
                        contents(k) = byHavingRegistry[Rune].method_63535(t)
                    )
                )
        case _ ⇒ ()
        end match
    end readData

    override def writeData(c: WriteView): Unit =
        // Inverts contents to a map from rune to its keys; entries holding EmptyRune are dropped
        // and never written. The palette index i follows this map's iteration order.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        // For i = 0 the keys are "3340", "p0", "h0", "d0" and "x00" to "x03"; each array lists the
        // rune's keys in the same order as v.
        palette.foreach((k, v) ⇒
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469("334" + i, ns.method_12836)
            c.method_71469("p" + i, ns.method_12832)
            val (h, l) = v.map(unpackLong(_)).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            val (p1, p2) = v.map(e ⇒ ((heap0(e), heap1(e)), (heap2(e), heap3(e)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // Missing heap entries are written as 0.
            c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
            i = i + 1
        )
    end writeData

    final override lazy given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage334.key

end RuneStorage334

private[mica] object RuneStorage334:
    /**
     * Serves both as the version readData accepts and as the bound of its index loop.
     */
    val shift: RuneShift.RuneShift = RuneShift(334)
    /**
     * Lazy, so the key is fetched or created from "mica" and "runes334" on first use.
     */
    final lazy given key: ComponentKey[RuneStorage334] =
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes334"), classOf[RuneStorage334])
end RuneStorage334
