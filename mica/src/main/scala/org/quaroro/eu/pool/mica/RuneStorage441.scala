/*
 * Keeps a per-world component that maps packed long positions to Rune values, alongside four int
 * maps keyed by the same positions. readData may first clear all five maps. It then loads entries
 * only when the stored count matches the companion's shift constant. writeData groups positions by
 * rune and writes each group under keys suffixed with a running index. The companion supplies the
 * component key and that constant.
 */
package org.quaroro.eu.pool.mica
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2960.method_60655
import org.quaroro.eu.pool.mica.Duck.mkMap
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.class_2960
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import scala.collection.convert.ImplicitConversions.`map AsScala`

private[mica] case class RuneStorage441(world: net.minecraft.world.World, contents: Long2ObjectMap[Rune] = mkMap(), heap0: Long2IntMap = new Long2IntOpenHashMap(), heap1: Long2IntMap = new Long2IntOpenHashMap(), heap2: Long2IntMap = new Long2IntOpenHashMap(), heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage:
    // Absent positions read back as EmptyRune, so lookups never return null.
    contents.defaultReturnValue(EmptyRune)
    override type Concrete = RuneStorage441
    final override given ComponentKey[Concrete] = RuneStorage441.key
    override def readData(c: ReadView): Unit =
        // With the "m" flag (default true) all five maps are emptied first; otherwise loaded
        // entries overwrite existing ones position by position.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        // Only a stored "c" equal to shift (441) is loaded; a missing value reads as -1L, and any
        // other value leaves the maps untouched.
        c.method_71425("c", -1L) match
            case RuneStorage441.shift =>
                // All 441 slots are read before any is applied; the "p" key is chosen by the
                // slot's value v, so slots sharing v share one string.
                val ls = 0L until RuneStorage441.shift map {
                    i =>
                    val k = c.method_71425("k"+i, 0L)
                    val v = c.method_71424("v"+i, 0)
                    val p = c.method_71428("p"+v, emptyRuneKey.toString())
                    (i, k, v, p)
                }
                ls foreach {
                    (i, k, v, p) =>
                    val t = class_2960.method_12829(p)
                    // Option skips slots whose string yields null, leaving that position
                    // unchanged.
                    Option(t) foreach {
                        r =>
                        contents(k) = byHavingRegistry[Rune].method_63535(r)
                    }
                }
            case _ => ()
    override def writeData(c: WriteView): Unit =
        // every non-empty rune with the packed positions it occupies
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        // i suffixes each group's keys, e.g. the first rune writes "4410", "p0", "h0", "d0" and
        // "x00" to "x03".
        var i = 0
        palette foreach {
            case (k, v) =>
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469("441"+i, ns.method_12836())
            c.method_71469("p"+i, ns.method_12832())
            // unpackLong splits each position into two parts, kept as the parallel arrays "h" and
            // "d".
            val (h, l) = (v map (unpackLong(_))).unzip
            c.method_71473("h"+i, h.toArray)
            c.method_71473("d"+i, l.toArray)
            // Heap values follow palette order, so index j of each x array matches index j of h
            // and d; positions missing from a heap give that map's default return value.
            val (x01, x23) = (v map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }).unzip match
                case (p1, p2) => (p1.unzip, p2.unzip) 
            c.method_71473("x"+i+"0", x01._1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x"+i+"1", x01._2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x"+i+"2", x23._1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x"+i+"3", x23._2.toArray.map(_.asInstanceOf[Int]))
            i += 1
        }
private[mica] object RuneStorage441:
    /**
     * ComponentRegistry returns the existing key for this id and class or creates it.
     */
    given key: ComponentKey[RuneStorage441] = ComponentRegistry.getOrCreate(method_60655("mica", "runes441"), classOf[RuneStorage441])
    val shift: RuneShift.RuneShift = 441
