/*
 * A Cardinal Components component, registered as mica:runes571, maps Long keys to Rune values and
 * keeps four Long-to-Int heap maps beside them, indexed by the same keys. readData may first clear
 * all five maps, then fills contents from numbered entries. writeData groups keys by rune and, for
 * each rune, writes its registry id, its keys split into two arrays, and four heap arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import scala.language.implicitConversions

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.*
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import RuneShift.*

private[mica] object RuneStorage571:
    given key: ComponentKey[RuneStorage571] =
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes571"), classOf[RuneStorage571])
    /**
     * 571 is both the expected value of "c" and the number of indexed entries read.
     */
    val shift = 571: RuneShift

private[mica] case class RuneStorage571(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap())
extends AbstractRuneStorage:
    override type Concrete = RuneStorage571
    override given ComponentKey[Concrete] = RuneStorage571.key

    // Lookups of absent keys return EmptyRune rather than null.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: class_11368): Unit =
        // When "m" is true, which is its default, all five maps are cleared first, so the entries
        // read replace the old ones instead of merging with them.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        // Only data stored with a matching count "c" is accepted; anything else reads nothing.
        val entries = c.method_71425("c", -1L) match
            case RuneStorage571.shift => (0L until RuneStorage571.shift).map { i =>
                val k = c.method_71425(s"k$i", 0L)
                val v = c.method_71424(s"v$i", 0)
                // The id string is found by the entry's v index and falls back to emptyRuneKey.
                val p = c.method_71428(s"p$v", emptyRuneKey.toString)
                (i, k, v, p)
            }
            case _ => IndexedSeq.empty
        for (_, k, _, p) <- entries do
            val t = class_2960.method_12829(p)
            // Entries whose id string parses to null are skipped.
            Option(t).foreach(r => contents(k) = byHavingRegistry.method_63535(r))

    override def writeData(c: class_11372): Unit =
        // Gives a rune-to-keys map without EmptyRune; keys 5 and 9 holding rune A become A -> [5,
        // 9].
        val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)
        palette.zipWithIndex.foreach { case ((k, v), i) =>
            val ns = registryFor(byHavingRegistry).method_10221(k)
            c.method_71469("571" + i.toString, ns.method_12836())
            c.method_71469("p" + i.toString, ns.method_12832())
            // Each key is split by unpackLong into two halves, stored as the parallel arrays h and
            // d.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i.toString, h.toArray)
            c.method_71473("d" + i.toString, l.toArray)
            // Heap values are read per key in the same order as the keys, then unzipped into four
            // arrays.
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // Missing heap entries are stored as 0.
            c.method_71473("x" + i.toString + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i.toString + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i.toString + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i.toString + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
        }
