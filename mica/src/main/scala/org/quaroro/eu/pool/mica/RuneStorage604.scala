/*
 * Keeps a per-world map from long positions to runes, plus four long-to-int side tables, and saves
 * and loads it through read and write views as a component whose key the companion object
 * registers. readData may clear every map, then loads entries only when the stored count equals
 * the companion's shift. writeData groups positions by rune and writes one indexed block per rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960 as ResourceLocation
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.jdk.CollectionConverters.*

import RuneShift.RuneShift

private[mica] case class RuneStorage604(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
    // Positions with no entry read back as EmptyRune, which writeData then drops from its palette.
    contents.defaultReturnValue(EmptyRune)
    override type Concrete = RuneStorage604

    override def readData(c: ReadView): Unit =
        import c.*
        // The flag defaults to true, so a view without "m" clears everything; false keeps existing
        // entries and overwrites only the keys read.
        if(method_71433("m", true)) {
            contents.clear
            heap0.clear
            heap1.clear
            heap2.clear
            heap3.clear
        }
        // The -1 fallback falls to the default case, so a view without "c" loads nothing.
        val count = method_71425("c", -1)
        count match
            // This is a stable identifier pattern, so count is compared to 604 for equality and
            // any other count loads nothing.
            case RuneStorage604.shift =>
                for {
                    i <- 0L until count
                    k = method_71425("k" + i, 0)
                    v = method_71424("v" + i, 0)
                    p = method_71428("p" + v, emptyRuneKey.toString)
                    t = ResourceLocation.method_12829(p)
                    // Entries whose name parses to null are skipped rather than stored.
                    if t != null
                } contents.asScala(k) = byHavingRegistry[Rune].method_63535(t)
            case _ => ()

    override def writeData(c: WriteView): Unit =
        import c.*
        // one palette entry per rune, holding every position that carries it
        val palette = contents.asScala.groupMap(_(1))(_(0)) - EmptyRune
        var i = 0
        palette.foreach { case (k, v) =>
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            method_71469("604" + i, ns.method_12836)
            method_71469("p" + i, ns.method_12832)
            // The position arrays and the four heap arrays share one order, so element j of each
            // describes the same position.
            val (h, l) = v.map(unpackLong(_)).unzip
            method_71473("h" + i, h.toArray)
            method_71473("d" + i, l.toArray)
            val (x0, x1) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (y0, y1) = x0.unzip
            val (y2, y3) = x1.unzip
            method_71473("x" + i + "0", y0.toArray.map(x => if x == null then 0 else x))
            method_71473("x" + i + "1", y1.toArray.map(x => if x == null then 0 else x))
            method_71473("x" + i + "2", y2.toArray.map(x => if x == null then 0 else x))
            method_71473("x" + i + "3", y3.toArray.map(x => if x == null then 0 else x))
            i += 1
        }

    final override given ComponentKey[Concrete] = RuneStorage604.key

private[mica] object RuneStorage604:
    val shift: RuneShift = 604
    given key: ComponentKey[RuneStorage604] = {
        given Class[RuneStorage604] = classOf[RuneStorage604]
        // Returns the component key for the id mica:runes604, creating it on first use.
        ComponentRegistry.getOrCreate(ResourceLocation.method_60655("mica", "runes604"), summon[Class[RuneStorage604]])
    }
