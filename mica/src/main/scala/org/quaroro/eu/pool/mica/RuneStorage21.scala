/*
 * Keeps a map from long keys to runes, plus four parallel long-to-int maps, as a registered
 * component that saves and loads itself through read and write views. Saving groups the keys by
 * rune. For each rune index it writes the rune's identifier parts, the keys split by unpackLong,
 * and each key's four int-map values. Loading clears every map unless the stored 'm' flag is
 * false, then reads entries only when the stored 'c' value equals shift.
 */
package org.quaroro.eu.pool.mica

import RuneShift.*
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.world.World

import scala.collection.convert.ImplicitConversions.*
import org.ladysnake.cca.api.v3.component.ComponentKey
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage21(val world: World,
                                       contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                       heap0: Long2IntMap = new Long2IntOpenHashMap, heap1: Long2IntMap = new Long2IntOpenHashMap,
                                       heap2: Long2IntMap = new Long2IntOpenHashMap, heap3: Long2IntMap = new Long2IntOpenHashMap) 
    extends AbstractRuneStorage:
    
    // Lookups of absent keys return EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage21
    override given ComponentKey[Concrete] = RuneStorage21.key

    override def readData(c: net.minecraft.storage.ReadView): Unit =
        // A missing 'm' counts as true, so by default a load replaces the whole state.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
        // only data written with shift 21 is accepted
        c.method_71425("c", -1L) match
            case RuneStorage21.shift =>
                ((0L until RuneStorage21.shift) map { i =>
                    val k = c.method_71425("k" + i, 0L)
                    val v = c.method_71424("v" + i, 0)
                    val p = c.method_71428("p" + v, emptyRuneKey.toString())
                    (i, k, v, p)
                }) foreach { (i, k, v, p) =>
                    val t = class_2960.method_12829(p)
                    // A null parse result skips that slot, leaving its key untouched.
                    Option(t).foreach { r =>
                        contents.update(k, byHavingRegistry[Rune].method_63535(r))
                    }
                }
            case _ => ()

    override def writeData(c: net.minecraft.storage.WriteView): Unit =
        // Inverts contents into a map from each rune to its keys and drops EmptyRune, so {1→A,
        // 2→A, 3→B} gives A→[1,2] and B→[3], each rune with its own index i.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        palette foreach { (k, v) =>
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469("21" + i, ns.method_12836)
            c.method_71469("p" + i, ns.method_12832)
            val (h, l) = v.map(x => unpackLong(x)).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            // Int-map values follow the same key order as the h and d arrays, so position j in
            // every array describes the same key.
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x01, x11) = p1.unzip; val (x21, x31) = p2.unzip
            c.method_71473("x" + i + "0", x01.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "1", x11.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "2", x21.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "3", x31.toArray.map(_.asInstanceOf[Int]))
            i += 1
        }

private[mica] object RuneStorage21:
    val shift: RuneShift = 21
    given key: ComponentKey[RuneStorage21] = 
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes21"), classOf[RuneStorage21])
