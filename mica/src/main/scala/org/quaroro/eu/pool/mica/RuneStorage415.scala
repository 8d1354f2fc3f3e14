/*
 * Keeps, for one world, a map from packed long positions to runes plus four long-to-int side maps,
 * and saves and loads them through ReadView/WriteView as a component registered under the mica
 * "runes415" identifier. Writing groups positions by rune and stores, for each non-empty rune, its
 * identifier parts, the two halves of each position and the four side-map values, all in the same
 * order. Reading may clear every map first, and loads entries only when the stored count equals
 * shift.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift as Shift
import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage415(world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap())
    extends AbstractRuneStorage {
    import RuneStorage415.*

    // Lookups of absent positions return EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage415

    override def readData(c: ReadView): Unit = {
        // When "m" is absent this defaults to true, so all five maps are cleared unless the view
        // stores false.
        if (c.method_71433("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }
        // A missing "c" yields -1; only a value equal to shift loads entries, and any other value
        // takes the no-op case below.
        val count = c.method_71425("c", -1L)
        count match {
            case RuneStorage415.shift =>
                val data = (0L until RuneStorage415.shift)
                    .map(i => {
                        val k = c.method_71425(s"k${i}", 0L)
                        val v = c.method_71424(s"v${i}", 0)
                        // The identifier key is suffixed with the int just read as v, not with i;
                        // an absent key falls back to emptyRuneKey's string.
                        val p = c.method_71428(s"p${v}", emptyRuneKey.toString)
                        (i, k, v, p)
                    })

                data.foreach((_, k, _, p) => {
                    val t = class_2960.method_12829(p)
                    // A null parse result is dropped by Option, so that position keeps whatever
                    // value it already had.
                    Option(t).foreach(r => {
                        contents(k) = byHavingRegistry[Rune].method_63535(r)
                    })

                })
            case _ => ()
        }
    }

    override def writeData(c: WriteView): Unit = {
        // positions grouped by rune type, empty runes are not stored
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        // The counter gives every key written for one rune the same suffix, counting palette
        // entries from 0.
        var i = 0
        palette
            .foreach((k, v) => {
                val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
                c.method_71469(s"${shift}${i}", ns.method_12836())
                c.method_71469(s"p${i}", ns.method_12832())
                // unpackLong splits each position into two parts, and they are written as two
                // parallel arrays.
                val (h, l) = v.map(unpackLong(_)).unzip
                c.method_71473(s"h${i}", h.toArray)
                c.method_71473(s"d${i}", l.toArray)
                val (p1, p2) =
                    // A position missing from a side map reads as that map's default return value,
                    // which this class never sets.
                    v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
                        .unzip
                val (x01, x11) = p1.unzip
                val (x21, x31) = p2.unzip
                c.method_71473(s"x${i}0", x01.toArray.map(_.asInstanceOf[Int]))
                c.method_71473(s"x${i}1", x11.toArray.map(_.asInstanceOf[Int]))
                c.method_71473(s"x${i}2", x21.toArray.map(_.asInstanceOf[Int]))
                c.method_71473(s"x${i}3", x31.toArray.map(_.asInstanceOf[Int]))
                i += 1
            })
    }

    final override given ComponentKey[Concrete] = RuneStorage415.key
}

private[mica] object RuneStorage415 {
    /**
     * The same value is both the count marker readData checks and the key prefix writeData uses
     * for the namespace.
     */
    val shift: Shift = RuneShift(415)

    given key: ComponentKey[RuneStorage415] =
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes415"), classOf[RuneStorage415])
}
