/*
 * Holds a world's runes keyed by packed long positions, plus four int maps keyed the same way, and
 * moves them to and from saved data. readData may clear everything, then reads indexed entries
 * only when the stored "c" tag equals shift. writeData groups positions by rune and writes each
 * rune under a running index with its id parts, positions and heap values.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import net.minecraft.class_2385

import net.minecraft.class_11372
import net.minecraft.class_11368

import net.minecraft.class_1937

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

/** Rune storage keeping its runes in [[contents]] alongside four int heaps */
private[mica] case class RuneStorage461(
    override val world: class_1937,
    override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    override val heap0: Long2IntMap = Long2IntOpenHashMap(),
    override val heap1: Long2IntMap = Long2IntOpenHashMap(),
    override val heap2: Long2IntMap = Long2IntOpenHashMap(),
    override val heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
    override type Concrete = RuneStorage461

    override given ComponentKey[Concrete] = RuneStorage461.key

    // Absent keys read back as EmptyRune rather than null, which is also why writeData removes the
    // EmptyRune group.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: class_11368): Unit =
        // The "m" flag defaults to true, so data lacking it replaces all state instead of merging
        // into it.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()

        // Any "c" value other than shift, including the -1 default when the tag is absent, makes
        // the read end here.
        c.method_71425("c", -1) match
            case RuneStorage461.shift =>
                val data =
                    for i <- 0L until RuneStorage461.shift yield
                        val k = c.method_71425("k" + i, 0)

                        val v = c.method_71424("v" + i, 0)

                        val p = c.method_71428("p" + v, emptyRuneKey.toString)

                        (i, k, v, p)

                for (i, k, v, p) <- data do
                    val t = class_2960.method_12829(p)
                    
                    // When p yields no id, Option skips the entry and that position keeps reading
                    // as EmptyRune.
                    Option(t).foreach: id =>
                        contents(k) = summon[class_2385[Rune]].method_63535(id)
            case _ => ()

        ()

    override def writeData(c: class_11372): Unit =
        // Inverts contents into rune to positions, e.g. {1->A, 2->A, 3->B} becomes A->[1,2],
        // B->[3]; the index i follows this map's iteration order.
        val palette = contents
            .groupMap(_._2)(_._1)
            .-(EmptyRune)

        var i = 0
        for (rune, values) <- palette do
            val ns = registryFor(summon[class_2385[Rune]]).method_10221(rune)
            c.method_71469(s"461$i", ns.method_12836)
            c.method_71469(s"p$i", ns.method_12832)
            // unpackLong splits each packed position into two parts, stored as the parallel h and
            // d arrays.
            val (h, d) = 
                values.map(unpackLong(_))
                    .unzip

            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", d.toArray)

            val (p0, p1) =
                values.map: v =>
                    ((heap0(v), heap1(v)), (heap2(v), heap3(v)))
                .unzip

            val (x0, x1) = p0.unzip
            val (x2, x3) = p1.unzip

            // positions missing from a heap are written as 0
            c.method_71473(s"x${i}0", x0.toArray.map(x => if x != null then x.intValue else 0))
            c.method_71473(s"x${i}1", x1.toArray.map(x => if x != null then x.intValue else 0))
            c.method_71473(s"x${i}2", x2.toArray.map(x => if x != null then x.intValue else 0))
            c.method_71473(s"x${i}3", x3.toArray.map(x => if x != null then x.intValue else 0))

            i += 1

end RuneStorage461

private[mica] object RuneStorage461:
    /**
     * Serves as the tag compared with "c" and as the count of entries readData loops over.
     */
    val shift: RuneShift.RuneShift = 461
    
    given key: ComponentKey[RuneStorage461] =
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes461"), classOf[RuneStorage461])
end RuneStorage461
