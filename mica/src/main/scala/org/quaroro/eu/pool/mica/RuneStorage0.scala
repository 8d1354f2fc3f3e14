/*
 * Keeps a map from packed long positions to runes, plus four int maps that hold extra values per
 * position, and saves both as a registered component. Reading can clear all five maps first, then
 * loads entries only when the stored "c" value equals the companion's shift. Writing groups
 * positions by rune and numbers each group, storing the rune's identifier, positions and heap
 * values as parallel arrays under that number.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.`map AsScala`

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
private[mica] case class RuneStorage0(
    val world: class_1937,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    val heap0: Long2IntMap = new Long2IntOpenHashMap(),
    val heap1: Long2IntMap = new Long2IntOpenHashMap(),
    val heap2: Long2IntMap = new Long2IntOpenHashMap(),
    val heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
    // Lookups of absent positions return EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)
    override type Concrete = RuneStorage0
    import RuneStorage0.key
    override def readData(c: class_11368): Unit = {
        // The "m" flag defaults to true, so a missing flag also clears all five maps before
        // loading.
        if (c.method_71433("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        } //if
        c.method_71425("c", -1L) match {
            // Entries by index: key, value and palette id
            case RuneStorage0.shift => for (
                i <- 0L until RuneStorage0.shift
            ;   k = c.method_71425("k" + i, 0L)
            ;   v = c.method_71424("v" + i, 0)
            ;   s = c.method_71428("p" + v, emptyRuneKey.toString)
            ){
                // An identifier string that fails to parse gives null, which Option turns into a
                // skipped entry.
                for (r <- Option(class_2960.method_12829(s))) contents(k) = byHavingRegistry[Rune].method_63535(r)
            } //for
            case _ => ()
        } //match
    } //readData
    override def writeData(c: class_11372): Unit = {
        // For example, positions 5 and 9 holding rune A become A -> [5, 9], and positions holding
        // EmptyRune are dropped.
        val palette = contents
        // Group positions by rune, without the empty one
        .groupMap(_._2)(_._1) - EmptyRune
        // Write map
        var i = 0
        for ((k, v) <- palette) {
            val ns = registryFor[Rune].method_10221(k)
            c.method_71469("0" + i, ns.method_12836())
            c.method_71469("p" + i, ns.method_12832())
            // Unpack positions and write them
            val (h, l) = v.map(unpackLong(_)).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            // Write heap values
            val (p1, p2) = v
            .map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k))))
            .unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // Keys join the group number and heap number, so group 1, heap 0 is "x10", and null
            // values are written as 0.
            c.method_71473("x" + i + 0, x0.toArray.map(x => if (x==null) 0 else x))
            c.method_71473("x" + i + 1, x1.toArray.map(x => if (x==null) 0 else x))
            c.method_71473("x" + i + 2, x2.toArray.map(x => if (x==null) 0 else x))
            c.method_71473("x" + i + 3, x3.toArray.map(x => if (x==null) 0 else x))
            i = i + 1
        } //for
    } //writeData
    final override lazy given ComponentKey[Concrete] = key
} //RuneStorage0
private[mica] object RuneStorage0 {
    /**
     * readData loads entries only when the stored "c" value equals this shift.
     */
    val shift: RuneShift.RuneShift = 0
    /**
     * Created on first use, with identifier namespace "mica" and path "runes0".
     */
    final lazy given key: ComponentKey[RuneStorage0] = ComponentRegistry getOrCreate (
        class_2960 method_60655 ("mica", "runes0"),
        classOf[RuneStorage0]
    ) //key
} //RuneStorage0
