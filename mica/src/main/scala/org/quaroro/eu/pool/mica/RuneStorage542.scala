/*
 * Persists a per-world map from packed long positions to runes, plus four int tables keyed by the
 * same positions, as a component whose id ends in the shift 542. Loading may first clear all five
 * maps. It then reads indexed entries only when the stored "c" value equals that shift, and
 * resolves each rune from its parsed identifier. Saving groups positions by rune and writes, per
 * rune, its id, the unpacked position halves and the four table values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.util.Identifier
import scala.jdk.CollectionConverters.*
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import RuneShift.RuneShift

private[mica] case class RuneStorage542(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
    override type Concrete = RuneStorage542
    // Lookups of absent positions return EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)
    
    override def readData(c: ReadView): Unit = {
        if (c.method_71433("m", true)) {
            contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
        }
        // Any other stored shift is not a valid layout for this storage
        c.method_71425("c", -0x1) match {
            case RuneStorage542.shift => for {
                i <- 0L until RuneStorage542.shift
                k = c.method_71425(s"k$i", 0L)
                v = c.method_71424(s"v$i", 0)
                // Each value v selects the key p$v. A missing key falls back to the empty rune's
                // id, and an unparsable id gives null, which the Option below skips.
                p = c.method_71428(s"p$v", emptyRuneKey.toString())
            } {
                val t = Identifier.method_12829(p)
                Option(t).foreach(r => contents.asScala(k) = byHavingRegistry[Rune].method_63535(r))
            }
            case _ => ()
        }
    }

    // One palette entry per rune: its id, its packed positions and the four heap columns
    override def writeData(c: WriteView): Unit = {
        // Inverts contents to rune-to-positions and drops EmptyRune, so {1->A, 2->A, 3->B} becomes
        // {A->[1,2], B->[3]}.
        val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        for { (k, v) <- palette } {
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469(s"${RuneStorage542.shift}$i", ns.method_12836())
            c.method_71469(s"p$i", ns.method_12832())
            
            val (h, l) = v.map(x => unpackLong(x)).unzip
            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", l.toArray)

            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // Null values are written as 0, so all four arrays stay as long as h and d.
            c.method_71473(s"x${i}0", x0.toArray.map[Int](x => if (x == null) 0 else x))
            c.method_71473(s"x${i}1", x1.toArray.map[Int](x => if (x == null) 0 else x))
            c.method_71473(s"x${i}2", x2.toArray.map[Int](x => if (x == null) 0 else x))
            c.method_71473(s"x${i}3", x3.toArray.map[Int](x => if (x == null) 0 else x))
            i += 1
        }
    }

    final override given ComponentKey[Concrete] = RuneStorage542.key
}

private[mica] object RuneStorage542 {
    /**
     * Used as the expected "c" value, the read loop bound, a write key prefix and the component id
     * suffix.
     */
    val shift: RuneShift = 542

    final given key: ComponentKey[RuneStorage542] = ComponentRegistry.getOrCreate(
        Identifier.method_60655("mica", s"runes$shift"),
        classOf[RuneStorage542]
    )
}
