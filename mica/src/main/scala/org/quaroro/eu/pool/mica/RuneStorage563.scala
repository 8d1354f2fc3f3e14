/*
 * Keeps a map from long keys to Rune values plus four long-to-int side maps as a World component,
 * and loads and saves them through read and write views. Loading may first clear every map, then
 * reads indexed key entries only when the stored count matches `shift`, resolving each parsed
 * identifier through the Rune registry. Saving groups keys by rune, dropping EmptyRune, and writes
 * one palette slot per rune: its identifier split into namespace and path, its keys split by
 * unpackLong into two int arrays, and the four side-map values per key.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.util.Identifier
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage563(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
    // Missing keys read as EmptyRune, which writeData removes from the palette, so absent and
    // empty keys save alike.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage563

    override def readData(c: ReadView): Unit = {
        // The flag defaults to true, so loading replaces state unless the data stores false, in
        // which case entries merge in.
        if (c.method_71433("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }

        // Entry i's palette index v picks which "p" string names its rune.
        def readEntry(i: Long) = {
            val k = c.method_71425(s"k$i", 0L)
            val v: Int = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString())
            (i, k, v, p)
        }

        // any other stored count is not supported and is ignored
        c.method_71425("c", -1) match {
            // Only a stored count equal to 563 reads entries; the default -1 reads none.
            case RuneStorage563.shift =>
                for ((_, k, _, p) <- (0L until RuneStorage563.shift).map(readEntry)) {
                    // If the parse yields null, Option skips that entry.
                    Option(Identifier.method_12829(p)) foreach { r =>
                        contents(k) = byHavingRegistry[Rune].method_63535(r)
                    }
                }
            case _ => ()
        }
    }

    override def writeData(c: WriteView): Unit = {
        // For example {1→A, 2→A, 3→EmptyRune} becomes {A→[1, 2]}.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        palette foreach { (k, v) =>
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469(s"563$i", ns.method_12836())
            c.method_71469(s"p$i", ns.method_12832())
            // Each key's two unpacked halves share one index across the h and d arrays.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", l.toArray)
            val (p1, p2) = v
                .map { x =>
                    ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
                }.unzip
            val (x01, x11) = p1.unzip
            val (x21, x31) = p2.unzip
            // Turns a null boxed side-map value into 0 so the arrays can be unboxed.
            def nz(x: java.lang.Integer): Int = if (x == null) 0 else x
            c.method_71473(s"x${i}0", x01.toArray.map(nz))
            c.method_71473(s"x${i}1", x11.toArray.map(nz))
            c.method_71473(s"x${i}2", x21.toArray.map(nz))
            c.method_71473(s"x${i}3", x31.toArray.map(nz))
            i += 1
        }
    }

    final override given ComponentKey[Concrete] = RuneStorage563.key
}

private[mica] object RuneStorage563 {
    /**
     * The only count readData accepts, and the number of entries it reads.
     */
    val shift: RuneShift = 563

    given key: ComponentKey[RuneStorage563] =
        ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes563"), classOf[RuneStorage563])
}
