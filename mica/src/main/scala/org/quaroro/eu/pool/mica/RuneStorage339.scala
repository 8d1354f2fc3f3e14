/*
 * Holds, for one World, a map from long keys to Rune values plus four long-to-int maps, as a
 * component under the key "mica:runes339". readData may first clear every map, then loads entries
 * only when the stored "c" value matches shift. writeData groups keys by rune and writes each
 * rune's id with its keys and heap values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import Rune.{*, given}

private[mica] case class RuneStorage339(
    val world: World,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    val heap0: Long2IntMap = Long2IntOpenHashMap(),
    val heap1: Long2IntMap = Long2IntOpenHashMap(),
    val heap2: Long2IntMap = Long2IntOpenHashMap(),
    val heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:

    // Missing keys read as EmptyRune instead of null, which writeData then drops from the palette.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage339
    override given ComponentKey[Concrete] = RuneStorage339.key

    override def readData(c: ReadView): Unit =
        // A true result empties all five maps, so the load replaces earlier state instead of
        // adding to it.
        if c.method_71433("m", true)
        then // merge or replace?
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()

        c.method_71425("c", -1) match
        // Any other "c" value, including the -1 default, leaves the maps untouched.
        case RuneStorage339.shift => // <- RuneShift.
            (0L until RuneStorage339.shift)
                .map: i =>
                    val (k, v) =
                        (c.method_71425("k" + i, 0), c.method_71424("v" + i, 0))
                    // Entry i's v picks which "p" string to read; emptyRuneKey's text is used when
                    // that string is absent.
                    val p = c.method_71428("p" + v, emptyRuneKey.toString)
                    (i, k, v, p)
                .foreach:
                    case (_, k, _, p) =>
                        val t = class_2960.method_12829(p)
                        // An unparseable id gives null, so that entry adds nothing.
                        Option(t).foreach: r =>
                            contents(k) = Rune.registry.method_63535(r)
        case _ => ()

    override def writeData(c: WriteView): Unit =
        // Inverts contents, e.g. {5->A, 9->A, 7->B} becomes {A->[5,9], B->[7]}.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune

        var i = 0
        palette.foreach: (k, v) =>
            val ns = Rune.registry.method_10221(k)
            c.method_71469("339" + i, ns.method_12836) // namespace
            c.method_71469("p" + i, ns.method_12832) // path
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            val (p1, p2) =
                // Heap values follow the same key order as h and d.
                v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
            i += 1

private[mica] object RuneStorage339:
    val shift: RuneShift.RuneShift = RuneShift(339)
    given key: ComponentKey[RuneStorage339] = ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes339"),
      classOf[RuneStorage339]
    )
