/*
 * Keeps a per-world map from long position keys to Rune values plus four long-to-int maps, saved
 * and loaded through view objects. Writing groups positions by rune into numbered entries holding
 * the rune's id, the split positions and their heap values. Reading loads entries only when the
 * value under "c" equals shift.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{
  Long2IntMap,
  Long2IntOpenHashMap,
  Long2ObjectMap
}

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.class_11368 as ReadView
import net.minecraft.class_11372 as WriteView
import net.minecraft.class_1937 as IWorld
import net.minecraft.class_2960 as ResLoc

import RuneShift.RuneShift

private[mica] case class RuneStorage69(
    override val world: IWorld,
    override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
    // Lookups of absent positions return EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage69
    final override given ComponentKey[Concrete] = RuneStorage69.key

    override def readData(c: ReadView): Unit =
        // When this call on "m" yields true, all five maps are cleared first, so loaded entries
        // replace existing ones rather than merge with them.
        if c method_71433("m", true)
        then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()

        // Any other value, including the -1 fallback, loads nothing.
        c method_71425("c", -1) match
            case RuneStorage69.shift =>
                for
                    i <- 0L until RuneStorage69.shift
                    k = c.method_71425(s"k$i", 0L)
                    v = c.method_71424(s"v$i", 0)
                    // The rune string is keyed by v, so entries with equal v share one stored id.
                    p = c.method_71428(s"p$v", emptyRuneKey.toString())

                    // Option drops a null parse result, so that entry is skipped.
                    r <- Option(ResLoc method_12829(p))
                do
                    // A repeated k is overwritten, so the highest i wins.
                    contents(k) =
                        byHavingRegistry[Rune] method_63535 r
            case _ => ()

    override def writeData(c: WriteView): Unit =
        // Example: {1→A, 2→A, 3→B} gives {A→[1,2], B→[3]}, and empty runes are never written.
        val palette =
            (contents.groupMap(_._2)(_._1)) - EmptyRune

        var i = 0
        for (k, v) <- palette
        do
            val ns = registryFor[Rune] method_10221 k
            c.method_71469("69" + i, ns.method_12836())
            c.method_71469("p" + i, ns.method_12832())

            // Each position is split by unpackLong, and the h and d arrays stay index-aligned with
            // the heap arrays below.
            val (h, l) = (v map (unpackLong(_))).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)

            val (p0, p1) = (v map: x =>
                ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
            ).unzip
            val (x0, x1) = p0.unzip
            val (x2, x3) = p1.unzip

            // positions missing from a heap are written as 0
            c.method_71473("x" + i + "0", x0.toArray map (x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i + "1", x1.toArray map (x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i + "2", x2.toArray map (x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i + "3", x3.toArray map (x => if x == null then 0 else x.intValue))

            i += 1

private[mica] object RuneStorage69:
    /**
     * Serves as both the expected "c" value and the loop count in readData.
     */
    val shift: RuneShift = 69

    given key: ComponentKey[RuneStorage69] = ComponentRegistry.getOrCreate(
        ResLoc method_60655 ("mica", "runes69"),
        classOf[RuneStorage69]
    )
