/*
 * Keeps a per-world component mapping long keys to runes, plus four long-to-int side maps,
 * registered under the component key "mica:runes623". readData can clear all five maps, then loads
 * entries only when the stored count equals the shift value 623. writeData inverts the rune map
 * into groups and writes each group's rune name parts, split keys and side-map values under
 * numbered tags.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.class_11368
import net.minecraft.class_11372
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.class_2960
import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage623:
    import RuneShift.RuneShift

    given key: ComponentKey[RuneStorage623] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes623"), classOf[RuneStorage623])

    /**
     * This shift value also serves as the entry count readData requires.
     */
    val shift: RuneShift = 623

private[mica] case class RuneStorage623
(
    val world: class_1937,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
    val heap0: Long2IntMap = new Long2IntOpenHashMap(),
    val heap1: Long2IntMap = new Long2IntOpenHashMap(),
    val heap2: Long2IntMap = new Long2IntOpenHashMap(),
    val heap3: Long2IntMap = new Long2IntOpenHashMap(),
)
extends AbstractRuneStorage:
    override type Concrete = RuneStorage623

    final override given ComponentKey[Concrete] = RuneStorage623.key

    // Lookups of absent keys yield EmptyRune, which writeData drops, so an absent key and an empty
    // one are stored alike.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: class_11368): Unit =
        // The flag defaults to true, so a missing "m" clears every map before reading.
        if c.method_71433("m", true) then 
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        
        (c.method_71425("c", -1L): @annotation.switch) match
            // Any count other than exactly 623, including the -1 fallback, falls to the default
            // case and reads nothing.
            case RuneStorage623.shift => 
                for
                    // Reads indices 0 through 622.
                    i <- 0.toLong until RuneStorage623.shift
                    k = c.method_71425("k" + i, 0)
                    v = c.method_71424("v" + i, 0)
                    p = c.method_71428("p" + v, emptyRuneKey.toString)
                do
                    val t = class_2960.method_12829(p)
                    // Ids that fail to parse are skipped, leaving any existing entry for that key
                    // unchanged.
                    if t != null then
                        contents(k) = Rune.byHavingRegistry.method_63535(t)
            case _ => ()

    override def writeData(c: class_11372): Unit =
        // Groups keys by rune: keys 5 and 9 both holding rune A give A -> [5, 9].
        val palette  = contents.groupMap(_._2)(_._1) - EmptyRune
        
        for (((k, v), i) <- palette.zipWithIndex) do
            val ns = Rune.byHavingRegistry.method_10221(k)
            c.method_71469("623" + i, ns.method_12836())
            c.method_71469("p" + i,        ns.method_12832())

            // Each key is split by unpackLong into two halves, written as parallel arrays.
            val (h, l) = v.map(unpackLong(_)).unzip
            c.method_71473("h" + i,  h.toArray)
            c.method_71473("d" + i,  l.toArray)

            // missing heap entries are written as 0
            val (x0, x1) = v.map(x => (heap0(x), heap1(x))).unzip
            val (x2, x3) = v.map(x => (heap2(x), heap3(x))).unzip
            c.method_71473("x" + i + "0",    x0.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i + "1",    x1.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i + "2",    x2.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i + "3",    x3.toArray.map(x => if x == null then 0 else x.intValue))
