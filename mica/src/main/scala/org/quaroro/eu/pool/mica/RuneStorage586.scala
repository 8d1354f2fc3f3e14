/*
 * Holds the runes placed in one world, keyed by packed long positions, together with four
 * per-position integer maps. readData can first clear every map, and it loads entries only when
 * the stored count "c" equals RuneStorage586.shift. writeData groups positions by rune into a
 * palette and writes, for each rune, its id, its split positions and the matching values from the
 * four maps.
 */
package org.quaroro.eu.pool.mica

import scala.jdk.StreamConverters.*
import scala.jdk.CollectionConverters.*
import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.class_1937
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}

import Duck.given

private[mica] case class RuneStorage586(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
    // Lookups of positions that hold no rune return EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage586
    override def readData(c: class_11368) =
        // The maps are cleared unless the flag "m" is false; the flag defaults to true when
        // absent.
        if c.method_71433("m", true) then
            contents.clear
            heap0.clear
            heap1.clear
            heap2.clear
            heap3.clear
        // Any other count, including the -1 default when "c" is missing, reads nothing and leaves
        // the maps as they were.
        c.method_71425("c", -1L) match
            case RuneStorage586.shift =>
                val runes = 
                    for i <- 0L until RuneStorage586.shift yield
                        val k = c.method_71425("k" + i, 0L)
                        val v = c.method_71424("v" + i, 0)
                        // The id string is found through the entry's index v and falls back to the
                        // text of emptyRuneKey.
                        val p = c.method_71428("p" + v, emptyRuneKey.toString)
                        (i, k, v, p)
                
                runes.foreach { (_, k, v, p) =>
                    val t = class_2960.method_12829(p)
                    // Option skips a null parse result, so an unparsable id is never stored.
                    Option(t).foreach { r => contents.update(k, byHavingRegistry.method_63535(r)) }
                }
            case _ => ()
        

    override def writeData(c: class_11372) = 
        // rune -> positions holding it
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        
        palette.foreach { (k, v) => 
            val ns = registryFor(byHavingRegistry).method_10221(k)
            c.method_71469("586" + i, ns.method_12836)
            c.method_71469("p" + i, ns.method_12832)

            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)

            // Values are read in the same order as v, so x{i}0 to x{i}3 line up index by index
            // with h and d.
            val (p1, p2) = v.map { x => ((heap0(x), heap1(x)) , (heap2(x), heap3(x))) }.unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip

            c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

            i += 1
        }

    final override given ComponentKey[Concrete] = RuneStorage586.key


private[mica] object RuneStorage586:
    val shift = RuneShift(586)

    /**
     * getOrCreate registers the key under mica:runes586, so every use shares one key.
     */
    final given key: ComponentKey[RuneStorage586] = ComponentRegistry.getOrCreate(
        class_2960.method_60655("mica", "runes586"),
        classOf[RuneStorage586]
    )
