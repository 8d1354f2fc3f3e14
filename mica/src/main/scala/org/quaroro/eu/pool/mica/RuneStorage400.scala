/*
 * Keeps a per-world map from packed long positions to runes, plus four int maps keyed by the same
 * positions, as a component reached through a registered key. writeData groups positions by rune
 * and writes one numbered block for each distinct rune. readData refills the map only when the
 * stored "c" value equals the shift constant.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.`map AsScala`

private[mica] case class RuneStorage400(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
    // Absent positions then read as EmptyRune rather than null.
    contents.defaultReturnValue(EmptyRune)
    override type Concrete = RuneStorage400
    final override given ComponentKey[Concrete] = RuneStorage400.key

    override def readData(c: ReadView): Unit =
        // When method_71433 gives true for "m" (true is also its fallback), all five maps are
        // emptied before loading, so older entries do not survive.
        if (c.method_71433("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }
        c.method_71425("c", -1L) match
            case RuneStorage400.shift =>
                for {
                    i <- 0L until RuneStorage400.shift
                    k = c.method_71425(s"k$i", 0L)
                    v = c.method_71424(s"v$i", 0)
                    p = c.method_71428(s"p$v", emptyRuneKey.toString)
                    // Option skips the entry when method_12829 returns null for the string.
                    x <- Option(Identifier.method_12829(p))
                } contents(k) = byHavingRegistry[Rune].method_63535(x)
            // Any other value, including the -1 fallback, leaves the maps untouched.
            case _ => ()

    override def writeData(c: WriteView): Unit =
        // rune -> packed positions holding it
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        for (k, v) <- palette do {
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469(s"400$i", ns.method_12836())
            c.method_71469(s"p$i", ns.method_12832())
            // unpackLong splits each position into two halves, which are stored as parallel
            // arrays.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", l.toArray)
            val (p1, p2) = v.map { x =>
                ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
            }.unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // Null entries are written as 0.
            c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x))
            c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x))
            c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x))
            c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x))
            i += 1
        }

private[mica] object RuneStorage400:
    /**
     * This is also the number of entries readData scans.
     */
    val shift: RuneShift.RuneShift = 400
    final lazy given key: ComponentKey[RuneStorage400] =
        ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes400"), classOf[RuneStorage400])
