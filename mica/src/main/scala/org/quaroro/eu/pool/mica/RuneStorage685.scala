/*
 * Keeps, per world, a map from long positions to runes plus four int maps keyed by the same
 * positions, and moves them to and from component data. readData may clear all five maps first,
 * then fills contents only when the stored count equals shift. writeData groups positions by rune
 * and writes one indexed block of keys per group. The companion supplies the shift constant and
 * the component key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960

private [mica]case class RuneStorage685(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
    import RuneStorage685.*
    // Absent positions then read as EmptyRune rather than null, which also lets writeData drop
    // empty cells by removing that one palette key.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage685

    override final given ComponentKey[Concrete] = RuneStorage685.key

    override def readData(c: class_11368): Unit = 
        // With the flag missing the default is true, so data is replaced rather than merged.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()

        // Any count other than shift, including the -1 default, leaves contents unchanged.
        c.method_71425("c", -1) match
            case `shift` => 
                for {
                    i <- 0L until shift.toLong
                    k = c.method_71425(s"k$i", 0)
                    v = c.method_71424(s"v$i", 0)
                    p = c.method_71428(s"p$v", emptyRuneKey.toString)
                } do
                    val t = class_2960.method_12829(p)
                    // An identifier that fails to parse gives null and its entry is skipped.
                    if t != null then
                        contents(k) = byHavingRegistry[Rune].method_63535(t)
            case _ => ()

    override def writeData(c: class_11372): Unit = 
        // one palette entry per rune, listing the positions that hold it
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        for (k, v) <- palette do
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            // The key is shift followed by the index, so group 2 writes "6852", then "p2", "h2",
            // "d2" and "x20" to "x23".
            c.method_71469(s"$shift$i", ns.method_12836())
            c.method_71469(s"p$i", ns.method_12832())
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", l.toArray)
            // Positions missing from a heap map read as fastutil's default of 0.
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)),(heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
            i+=1


private[mica] object RuneStorage685:
    inline val shift = 685

    /**
     * getOrCreate returns the key registered under mica:runes685.
     */
    given key: ComponentKey[RuneStorage685] = 
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes685"), classOf[RuneStorage685])
