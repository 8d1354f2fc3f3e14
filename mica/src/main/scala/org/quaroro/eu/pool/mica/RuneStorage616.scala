/*
 * Holds rune assignments keyed by packed long positions, plus four int maps keyed the same way,
 * and moves them to and from the world's save views. Writing groups positions by rune into a
 * palette, then stores each rune's identifier, its split position keys and its heap values under
 * keys suffixed with the palette index. Reading may first clear all five maps, then restores
 * entries only when the stored count matches `shift`. The companion registers the component under
 * `mica:runes616`.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import org.quaroro.eu.pool.mica.Duck.mkMap
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage616(world: World,
                                        contents: Long2ObjectMap[Rune] = mkMap(),
                                        heap0: Long2IntMap = Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = Long2IntOpenHashMap()) extends AbstractRuneStorage {
    override type Concrete = RuneStorage616

    final override given ComponentKey[Concrete] = RuneStorage616.key

    // Missing keys read as `EmptyRune`, which `writeData` drops from its palette, so unset
    // positions are never written.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit = {
        // The flag defaults to true, so all five maps are cleared unless the view stores it as
        // false; otherwise the entries read are merged over the existing ones.
        if (c.method_71433("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }
        // Entries are restored only when the stored count equals `shift`; a missing count (-1) or
        // any other value leaves `contents` untouched.
        c.method_71425("c", -1) match {
            case RuneStorage616.shift =>
                (0L until RuneStorage616.shift)
                  .map { i =>
                      val k = c.method_71425(s"k$i", 0)
                      val v = c.method_71424(s"v$i", 0)
                      // The identifier string is looked up by the entry's `v` value, so several
                      // entries can share one palette string.
                      val p = c.method_71428(s"p$v", emptyRuneKey.toString)
                      (i, k, v, p)
                  }
                  .foreach { case (i, k, v, p) =>
                      val t = Identifier.method_12829(p)
                      // A null parse result skips that entry instead of failing the whole read.
                      Option(t).foreach(r =>
                          contents(k) = byHavingRegistry[Rune].method_63535(r)
                      )
                  }
            case _ => ()
        }
    }

    override def writeData(c: WriteView): Unit = {
        // Inverts `contents` into rune to positions: for example, {1->A, 2->A, 3->B} gives
        // A->[1,2] and B->[3], and `EmptyRune` is then removed.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        palette.foreach { case (k, v) =>
            val ns = registryFor(using byHavingRegistry[Rune]).method_10221(k)
            c.method_71469(s"616$i", ns.method_12836())
            c.method_71469(s"p$i", ns.method_12832())
            // Each packed long key is split into two ints, stored as the parallel arrays `h` and
            // `d` in the same order.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", l.toArray)
            // Heap values are read per position in key order, so index j of every `x` array
            // matches index j of `h` and `d`; a position absent from a heap map writes that map's
            // default return value.
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
            i += 1
        }
    }
}

private[mica] object RuneStorage616 {
    /**
     * Also serves as the entry count that `readData` expects.
     */
    val shift: RuneShift = RuneShift(616)

    final given key: ComponentKey[RuneStorage616] =
        ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes616"), classOf[RuneStorage616])
}
