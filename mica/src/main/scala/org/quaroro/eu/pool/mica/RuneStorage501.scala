/*
 * Stores runes at packed long positions in a world, with four parallel int maps holding extra
 * values per position. readData may first clear all five maps, then loads entries only when the
 * stored "c" value matches the companion's shift. writeData groups positions by rune and writes
 * each rune once, as parallel arrays per palette slot.
 */
package org.quaroro.eu.pool.mica

import scala.jdk.CollectionConverters.*
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.util.Identifier
import net.minecraft.registry.Registry
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView

private[mica] case class RuneStorage501(
    world: World,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    val heap0: Long2IntMap = Long2IntOpenHashMap(),
    val heap1: Long2IntMap = Long2IntOpenHashMap(),
    val heap2: Long2IntMap = Long2IntOpenHashMap(),
    val heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
    override type Concrete = RuneStorage501
    override given ComponentKey[Concrete] = RuneStorage501.key
    // Absent positions read as EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit = 
        // The flag defaults to true, so a view without it replaces the state instead of merging
        // into it.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        end if
        // A missing value reads as -1; any value other than the shift leaves the maps unchanged.
        c.method_71425("c", -1) match
            case RuneStorage501.shift => 
                for 
                    i <- 0L until RuneStorage501.shift
                    k = c.method_71425(s"k${i}", 0L)
                    v = c.method_71424(s"v${i}", 0)
                    p = c.method_71428(s"p${v}", emptyRuneKey.toString())
                    // A null parse result becomes None, so that index is skipped.
                    r <- Option(Identifier.method_12829(p))
                do contents.asScala(k) = summon[Registry[Rune]].method_63535(r)
            case _ => ()
        end match
    end readData

    override def writeData(c: WriteView): Unit = 
        // Positions grouped by rune, so each rune is written once with all of its positions
        val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        for (k, v) <- palette do
            val ns = registryFor[Rune]().method_10221(k)
            c.method_71469(s"501${i}", ns.method_12836())
            c.method_71469(s"p${i}", ns.method_12832())
            val (h, l) = v.map(unpackLong(_)).unzip
            c.method_71473(s"h${i}", h.toArray)
            c.method_71473(s"d${i}", l.toArray)
            // Heap values follow the order of the positions, so index j of every x array matches
            // index j of the h and d arrays.
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

            i = i + 1
        end for
    end writeData
end RuneStorage501

private[mica] object RuneStorage501:
    val shift: RuneShift.RuneShift = RuneShift(501)
    given key: ComponentKey[RuneStorage501] = ComponentRegistry getOrCreate (Identifier.method_60655("mica", "runes501"), classOf[RuneStorage501])
end RuneStorage501
