/*
 * Keeps a per-world map from packed long positions to runes, plus four long-to-int side tables,
 * and saves it as the component registered under mica:runes325. Reading can clear every map first,
 * then loads entries only when the stored version equals the shift value 325. Each rune is looked
 * up by identifier in the rune registry. Writing groups positions by rune, drops the empty rune,
 * and writes per-rune arrays of unpacked coordinates and side-table values, keyed by a running
 * index.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_11372
import org.ladysnake.cca.api.v3.component.ComponentKey
import net.minecraft.class_11368
import scala.collection.convert.ImplicitConversions.*
import net.minecraft.class_2960
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private[mica] case class RuneStorage325(val world: class_1937, val contents: Long2ObjectMap[Rune] = Duck.mkMap(), val heap0: Long2IntMap = new Long2IntOpenHashMap, val heap1: Long2IntMap = new Long2IntOpenHashMap, val heap2: Long2IntMap = new Long2IntOpenHashMap, val heap3: Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage:
    // Lookups of positions with no entry return EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)
    override type Concrete = RuneStorage325
    override final given ComponentKey[Concrete] = RuneStorage325.key
    override def readData(c: class_11368): Unit =
        // Flag m defaults to true, so an absent flag resets everything before loading, while false
        // merges into the current contents.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        val version = c.method_71425("c", -1L)
        // any other stored version is ignored
        version match
            case RuneStorage325.shift =>
                for {
                    // Exactly 325 entries are read, indices 0 through 324, and a missing k or v
                    // reads as 0.
                    i <- 0L until RuneStorage325.shift
                    k = c.method_71425("k" + i, 0L)
                    v = c.method_71424("v" + i, 0)
                    p = c.method_71428("p" + v, emptyRuneKey.toString)
                } do
                    val t = class_2960.method_12829(p)
                    // An unparseable identifier yields null and its entry is skipped.
                    Option(t).foreach: r =>
                        contents(k) = byHavingRegistry(summon[HasRegistry[Rune]]).method_63535(r)
            case _ => ()
    override def writeData(c: class_11372): Unit =
        // positions grouped by rune, without the empty rune
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        for (k1, v) <- palette do
            val ns = byHavingRegistry(summon[HasRegistry[Rune]]).registryFor.method_10221(k1)
            c.method_71469("325" + i, ns.method_12836())
            c.method_71469("p" + i, ns.method_12832())
            // Each packed position splits into two ints, h and l.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // Positions missing from a side table yield null, which is written as 0.
            c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
            c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
            // The index advances once per distinct rune, following the palette's iteration order.
            i += 1
          

private[mica] object RuneStorage325:
    /**
     * Also the version value that readData matches against key c.
     */
    val shift: RuneShift.RuneShift = 325
    given key: ComponentKey[RuneStorage325] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes325"), classOf[RuneStorage325])
