/*
 * Saves and loads a world component that maps long keys to runes, alongside four long-to-int side
 * maps. readData clears all five maps when the flag under "m" is true or absent, then reads 96
 * indexed entries, each giving a key and a rune name. writeData groups keys by rune and writes,
 * for each rune, its identifier, its keys split into two arrays, and the four side-map values for
 * those keys.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_1937

import net.minecraft.class_11368
import net.minecraft.class_11372
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2385
import net.minecraft.class_2960
import scala.collection.convert.ImplicitConversions.*
import RuneShift.RuneShift

private[mica] object RuneStorage96:
    /**
     * This value is both the format marker that "c" must equal and the number of indexed entries
     * read.
     */
    val shift: RuneShift = 96
    final given key: ComponentKey[RuneStorage96] = ComponentRegistry.getOrCreate(
        class_2960.method_60655("mica", "runes96"),
        classOf[RuneStorage96]
    )

private[mica] case class RuneStorage96(
    val world: class_1937,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    val heap0: Long2IntMap = Long2IntOpenHashMap(),
    val heap1: Long2IntMap = Long2IntOpenHashMap(),
    val heap2: Long2IntMap = Long2IntOpenHashMap(),
    val heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
    // Keys with no stored rune read back as EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)
    override type Concrete = RuneStorage96
    final override given ComponentKey[Concrete] = RuneStorage96.key
    
    override def readData(c: class_11368): Unit =
        // When the flag is false, loaded entries merge into the existing contents rather than
        // replacing them.
        if c.method_71433("m", true) then
            contents.clear
            heap0.clear
            heap1.clear
            heap2.clear
            heap3.clear
        import c.*
        // Any other value, including the -1 default when "c" is missing, loads nothing.
        method_71425("c", -1) match
            case RuneStorage96.shift =>
                for
                    (_, k, _, p) <-
                        for
                            i <- 0L until RuneStorage96.shift
                            k = method_71425(s"k$i", 0)
                            v = method_71424(s"v$i", 0)
                            // The name is looked up by the entry's value v, not its index, so
                            // several entries can share one name.
                            p = method_71428(s"p$v", emptyRuneKey.toString)
                        yield (i, k, v, p)
                do
                    val t = class_2960.method_12829(p)
                    // A null parse result skips the entry, leaving that key unchanged.
                    Option(t).foreach(
                        r => contents.update(
                            k,
                            summon[class_2385[Rune]].method_63535(r)
                        )
                    )
            case _ => ()
    
    override def writeData(c: class_11372): Unit =
        // Group the stored positions by rune, leaving out empty runes
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        // Index i numbers the runes, so each rune's name, key and side-map arrays share one
        // suffix.
        var i = 0
        for ((k, v) <- palette)
            val ns = registryFor[Rune].method_10221(k)
            import c.*
            method_71469(s"96$i", ns.method_12836)
            method_71469(s"p$i", ns.method_12832)
            // Each key is split by unpackLong, and the halves go to parallel arrays in the same
            // order as v.
            val (h, l) = v.map(unpackLong).unzip
            method_71473(s"h$i", h.toArray)
            method_71473(s"d$i", l.toArray)
            val (p1, p2) =
                // The four side-map values are gathered per key in that same order, so index j in
                // every array refers to the same key.
                v.map(
                    k => {
                        ((heap0(k), heap1(k)), (heap2(k), heap3(k)))
                    }
                ).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
            method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
            method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
            method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
            i += 1
