/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side maps, and saves and
 * loads them through the read and write views. Writing groups keys by rune and stores per-rune
 * arrays of split keys and side-map values, while reading rebuilds contents only when the stored
 * "c" value equals shift.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import net.minecraft.storage.{ReadView, WriteView}
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.util.Identifier

import scala.collection.convert.ImplicitConversions.`map AsScala`
import RuneStorage357.shift

private[mica] case class RuneStorage357(world: World, contents: Long2ObjectMap[Rune] = Duck.mkMap(), heap0: Long2IntMap = new Long2IntOpenHashMap(), heap1: Long2IntMap = new Long2IntOpenHashMap(), heap2: Long2IntMap = new Long2IntOpenHashMap(), heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage {
    // Lookups of absent keys then yield EmptyRune rather than null.
    contents.defaultReturnValue(EmptyRune)
    override type Concrete = RuneStorage357
    final override given ComponentKey[Concrete] = RuneStorage357.key

    override def readData(c: ReadView): Unit = {
        // When "m" reads true, which is also its default, all five maps are emptied so that loaded
        // entries replace existing ones instead of merging with them.
        if (c.method_71433("m", true)) {
            this.contents.clear()
            this.heap0.clear()
            this.heap1.clear()
            this.heap2.clear()
            this.heap3.clear()
        }

        // Only a stored value equal to shift has its own case; any other value, including the
        // -1 default, reads nothing.
        c.method_71425("c", -1L) match {
            case `shift` => (0L until shift)
                .map { i =>
                    // Entry i gives a key and an index v, and the identifier string is read under
                    // p$v, falling back to emptyRuneKey.
                    val k = c.method_71425(s"k$i", 0)
                    val v = c.method_71424(s"v$i", 0)
                    val p = c.method_71428(s"p$v", emptyRuneKey.toString)
                    (i, k, v, p)
                }
                .foreach { case (_, k, _, p) =>
                    val id = Identifier.method_12829(p)
                    // A string that method_12829 cannot parse yields null, and that entry is
                    // skipped.
                    Option(id).foreach {
                        r => contents.update(k, byHavingRegistry[Rune].method_63535(r))
                    }
                  }
            case _ => ()
        }
    }

    override def writeData(c: WriteView): Unit = {
        // Inverts contents into rune to keys, for example {1->A, 2->A, 3->EmptyRune} gives {A ->
        // [1, 2]}; slot i follows this map's iteration order.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        for ((k, v) <- palette) {
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469(s"${shift}$i", ns.method_12836())
            c.method_71469(s"p$i", ns.method_12832())
            val (h, l) = v.map(unpackLong(_)).unzip
            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", l.toArray)
            // Values are gathered in v's order, so index j of each x array matches index j of h$i
            // and d$i.
            val (p1, p2) = v.map { x =>
                ((heap0.apply(x), heap1.apply(x)), (heap2.apply(x), heap3.apply(x)))
            }.unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // missing heap values are written as 0
            c.method_71473(s"x${i}0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
            c.method_71473(s"x${i}1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
            c.method_71473(s"x${i}2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
            c.method_71473(s"x${i}3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
            i += 1
        }
    }
}

private[mica] object RuneStorage357 {
    val shift: RuneShift = 357

    /**
     * Fetches or creates the component key mica:runes357 for this class.
     */
    final given key: ComponentKey[RuneStorage357] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes357"), classOf[RuneStorage357])
}
