/*
 * Keeps a per-world map from packed block positions to runes, plus four position-to-int side maps,
 * as a component under the registry key below. Saving groups positions by rune and writes each
 * rune's id, its positions' unpacked halves and their side-map values under indexed keys. Loading
 * clears every map when "m" is true (its default), then rebuilds runes only when the stored "c"
 * equals shift.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960 as ResourceLocation
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

private[mica] case class RuneStorage408(
    world: World,
    /**
     * Packed block position -> rune
     */
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),

    heap0: Long2IntMap = new Long2IntOpenHashMap,

    heap1: Long2IntMap = new Long2IntOpenHashMap,

    heap2: Long2IntMap = new Long2IntOpenHashMap,

    heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
    // Absent positions read back as EmptyRune rather than null, and writeData drops that rune from
    // its palette.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage408

    final override given ComponentKey[Concrete] = RuneStorage408.key

    override def readData(c: ReadView): Unit =
        if (c.method_71433("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }
        // Any other value, including the default -1, leaves the maps as they are after the
        // optional clear.
        c.method_71425("c", -1) match
            case RuneStorage408.shift =>
                (0L until RuneStorage408.shift).map { i =>
                    val k = c.method_71425("k" + i, 0)
                    val v = c.method_71424("v" + i, 0)
                    val p = c.method_71428("p" + v, emptyRuneKey.toString)
                    (i, k, v, p)
                }.foreach { case (_, k, _, p) =>
                    // A null parse result is skipped, so that position stays unset.
                    Option(ResourceLocation.method_12829(p)).foreach(r =>
                        contents(k) = byHavingRegistry[Rune].method_63535(r)
                    )
                }
            case _ => ()

    override def writeData(c: WriteView): Unit =
        // Inverts contents into rune to positions: positions 5 and 9 holding rune A give A -> [5,
        // 9].
        val palette = contents
                        .groupMap(_._2)(_._1)
                        - EmptyRune
        var i = 0
        palette.foreach { case ((k, v)) =>
            val ns = registryFor[Rune].method_10221(k)
            c.method_71469("408" + i, ns.method_12836)
            c.method_71469(s"p" + i, ns.method_12832())
            val (h, l) = v.map(unpackLong).unzip
  
            c.method_71473(s"h" + i, h.toArray)
            c.method_71473(s"d" + i, l.toArray)

            // Side-map values follow the same position order, so index j of every x array matches
            // index j of h and d.
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // missing heap entries are written as 0
            c.method_71473(s"x${i}0", x0.toArray.map(e => if (e == null) 0 else e))
            c.method_71473(s"x${i}1", x1.toArray.map(e => if (e == null) 0 else e))
            c.method_71473(s"x${i}2", x2.toArray.map(e => if (e == null) 0 else e))
            c.method_71473(s"x${i}3", x3.toArray.map(e => if (e == null) 0 else e)) 
            i += 1
        }

private[mica] object RuneStorage408:

    val shift: RuneShift = 408

    given key: ComponentKey[RuneStorage408] = ComponentRegistry.getOrCreate(ResourceLocation.method_60655("mica", "runes408"), classOf[RuneStorage408])
