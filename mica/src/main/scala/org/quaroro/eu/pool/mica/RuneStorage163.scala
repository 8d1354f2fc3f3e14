/*
 * Holds the runes of one world keyed by long positions, plus four int maps of per-position values,
 * as a component whose key lives in the companion. readData may first clear all five maps. When
 * the stored "c" value matches shift, it reads shift entries and resolves each stored identifier
 * through the rune registry into contents. writeData groups positions by rune and writes, for each
 * rune index, its identifier parts, the split positions and four parallel arrays of heap values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage163(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
    override type Concrete = RuneStorage163

    // Looking up an unset position returns EmptyRune rather than null.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit =
        // When the "m" call gives true (its default), all five maps are emptied, so the read
        // replaces the state; otherwise the entries read are merged over what is already there.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        // A missing "c" yields -1, which falls to the no-op case, leaving contents cleared or
        // untouched.
        c.method_71425("c", -1) match
            case RuneStorage163.shift => 
                val entries = (0L until RuneStorage163.shift).map( i => 
                    val k = c.method_71425("k" + i, 0)
                    val v = c.method_71424("v" + i, 0)
                    val p = c.method_71428("p" + v, emptyRuneKey.toString())
                    (i, k, v, p)
                )
                for (i, k, v, p) <- entries do
                    val t = class_2960.method_12829(p)
                    // Text that does not parse gives null, and Option skips it, so no rune is
                    // stored for that entry.
                    Option(t).foreach { r => 
                        contents(k) = byHavingRegistry[Rune].method_63535(r)
                    }
            case _ => ()
    
    override def writeData(c: WriteView): Unit =
        // positions grouped by rune, empty runes left out
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        // All keys of one rune share a single index, so runes get 0, 1, 2 and so on in palette
        // iteration order.
        var i = 0
        palette.foreach { case (k, v) =>
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469("163" + i, ns.method_12836())
            c.method_71469("p" + i, ns.method_12832())
            // unpackLong splits each position into two parts, which are kept in matching order in
            // the "h" and "d" arrays.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)

            // Heap values are collected in the same order as the positions, so index j in every x
            // array belongs to position j.
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // missing heap entries are written as 0
            c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
            i += 1
        }

    override given ComponentKey[Concrete] = RuneStorage163.key
            

private[mica] object RuneStorage163:
    val shift = RuneShift(163)

    /**
     * The key is fetched once, when the companion is initialised, and every instance shares it
     * through its given.
     */
    given key: ComponentKey[RuneStorage163] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes163"), classOf[RuneStorage163])
