/*
 * Holds a world component that maps long keys to Rune values, with four extra long-to-int maps,
 * and moves it through read and write views. readData may clear all five maps, then fills contents
 * from indexed k, v and p entries. writeData groups the keys by rune and writes, for each rune,
 * its identifier parts, the unpacked key halves and the matching heap values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage495:
    import RuneShift.*

    val shift: RuneShift = 495

    given key: ComponentKey[RuneStorage495] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes495"), classOf[RuneStorage495])

private[mica] case class RuneStorage495(
    val world: World,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
    val heap0: Long2IntMap = Long2IntOpenHashMap(),
    val heap1: Long2IntMap = Long2IntOpenHashMap(),
    val heap2: Long2IntMap = Long2IntOpenHashMap(),
    val heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
    // Lookups of absent keys return EmptyRune rather than null, and writeData drops EmptyRune from
    // its palette.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage495
    final override given ComponentKey[Concrete] = RuneStorage495.key

    override def readData(c: ReadView) =
        // The flag defaults to true, so a view without "m" clears all five maps before loading.
        if c.method_71433("m", true) then
            contents.clear
            heap0.clear
            heap1.clear
            heap2.clear
            heap3.clear

        // Loading runs only when "c" equals the shift; a missing "c" reads as -1 and skips
        // loading.
        c.method_71425("c", -1) match
            case RuneStorage495.shift =>
                for {
                    // i takes 495 values, 0 through 494, and each i names its own k and v entries.
                    i <- 0L until RuneStorage495.shift
                    k = c.method_71425("k" + i, 0)
                    v = c.method_71424("v" + i, 0)
                    // v picks the palette string "p"+v, so several keys can share one rune name.
                    p = c.method_71428("p" + v, emptyRuneKey.toString())
                    // Option turns a null parse result into None, which skips that index.
                    t <- Option(class_2960.method_12829(p))
                } contents(k) = byHavingRegistry[Rune].method_63535(t)
            case _ => ()

    override def writeData(c: WriteView) =
        // Inverts contents, for example {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        // Counts the palette entries and becomes the suffix of every key written for each entry.
        var i = 0

        palette.foreach((k, v) =>
            val ns = registryFor[Rune].method_10221(k)
            c.method_71469("495" + i.toString, ns.method_12836)
            c.method_71469("p" + i.toString, ns.method_12832)

            val (h, l) = v.map(unpackLong(_)).unzip
            c.method_71473("h" + i.toString, h.toArray)
            c.method_71473("d" + i.toString, l.toArray)

            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip

            // missing (null) heap values are written as 0
            c.method_71473("x" + i.toString + "0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i.toString + "1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i.toString + "2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i.toString + "3", x3.toArray.map(_.asInstanceOf[Int]))
            i += 1
        )
