/*
 * Keeps a per-world map from packed long positions to runes, plus four parallel long-to-int maps,
 * and persists it as a component under its own key. Reading can wipe every map first, then loads
 * only data whose "c" entry equals shift. Writing groups positions by rune and stores, per rune,
 * its identifier halves, the split positions and their four heap values in matching order.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.{class_1937, class_2960}
import net.minecraft.storage.{ReadView, WriteView}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import scala.collection.convert.ImplicitConversions.*
import Duck.*
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

private[mica] case class RuneStorage505(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
    
    // Lookups of an absent position yield EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)
    
    override type Concrete = RuneStorage505
    
    override def readData(c: ReadView): Unit =
        // When this returns true for "m", all five maps are emptied before anything is loaded.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        val version = c.method_71425("c", -1L)
        version match
        // Any other "c" value, including the -1 given when it is absent, loads nothing.
        case RuneStorage505.shift =>
            for
                i <- 0L until RuneStorage505.shift
                k = c.method_71425("k" + i, 0L)
                v = c.method_71424("v" + i, 0)
                // The name is fetched by the index read from "v", not by the loop index.
                p = c.method_71428("p" + v, emptyRuneKey.toString)
            do
                // Names that fail to parse give null, which Option turns into a skipped entry.
                Option(class_2960.method_12829(p)) foreach { r =>
                    contents(k) = byHavingRegistry[Rune].method_63535(r)
                }
        case _ => ()
    
    override def writeData(c: WriteView): Unit =
        // positions grouped by rune, empty cells left out
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        for (k, v) <- palette do
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469("505" + i, ns.method_12836())
            c.method_71469("p" + i, ns.method_12832())
            // Each position splits into two parts at the same index, so entry j of the h, d and x
            // arrays describes one position.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // one int array per heap, missing values stored as 0
            c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
            i += 1
    
    override final given ComponentKey[Concrete] = RuneStorage505.key

private[mica] object RuneStorage505:
    /**
     * Used as both the expected "c" marker and the number of entries read.
     */
    val shift: RuneShift = 505
    
    final given key: ComponentKey[RuneStorage505] = ComponentRegistry.getOrCreate(
        class_2960.method_60655("mica", "runes505"),
        classOf[RuneStorage505],
    )
