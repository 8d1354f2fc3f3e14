/*
 * Holds the world's placed runes as a map from long keys to Rune, with four parallel long-to-int
 * maps, and moves them through component read and write calls. Reading may first clear every map
 * when flag "m" is set, then loads entries only if the stored count equals shift. Writing groups
 * keys by rune into a palette and emits, for each palette entry, the rune's identifier parts, the
 * pairs from unpackLong and the four heap values for those keys. The companion holds shift and
 * registers the component key that the given exposes.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960

/** In-memory storage of all placed runes in the world.
  */
private[mica] case class RuneStorage179(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
    import RuneStorage179.shift

    // Absent keys read back as EmptyRune rather than null, so lookups of unplaced positions yield
    // an empty rune.
    contents.defaultReturnValue(EmptyRune)
    override type Concrete = RuneStorage179
    override final given ComponentKey[Concrete] = RuneStorage179.key

    override def readData(c: class_11368): Unit =
        // The flag defaults to true when absent, so a missing flag clears all five maps before any
        // loading.
        if c `method_71433` ("m", true)
        then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        end if

        // only data written with this shift is accepted
        c `method_71425` ("c", -1) match
            // Any count other than shift skips loading and leaves the maps as they are.
            case s if s == shift =>
                for
                    // Runs i from 0 to shift minus one, reading key k, palette index v and the
                    // identifier stored under v, falling back to emptyRuneKey's text.
                    i <- 0L until shift

                    k = c `method_71425` (s"k$i", 0)
                    v = c `method_71424` (s"v$i", 0)
                    p = c `method_71428` (s"p$v", emptyRuneKey.toString)
                do
                    val t = class_2960 `method_12829` p
                    // An identifier that fails to parse gives null and is skipped, leaving that
                    // key unchanged.
                    Option(t).foreach: r =>
                        contents(k) = byHavingRegistry[Rune] `method_63535` r
            case _ => ()
    end readData

    override def writeData(c: class_11372): Unit =
        val palette =
            // Inverts contents so each rune maps to all its keys, e.g. {1→A, 2→A, 3→B} becomes
            // {A→[1,2], B→[3]}, and then drops the EmptyRune group.
            contents.groupMap(_._2)(_._1) - EmptyRune

        // i is the palette index shared by every name written for one rune.
        var i = 0
        for (k, v) <- palette do
            val ns =
                registryFor(byHavingRegistry[Rune]) `method_10221` k

            c `method_71469` (s"$shift$i", ns.method_12836)
            c `method_71469` (s"p$i", ns.method_12832)

            val (h, l) =
                v.map(x => unpackLong(x)).unzip

            c `method_71473` (s"h$i", h.toArray)
            c `method_71473` (s"d$i", l.toArray)

            // Keys missing from a heap map yield that map's default return value rather than
            // failing.
            val (p1, p2) =
                v.map(
                  x =>
                      (
                        (heap0(x), heap1(x)),
                        (heap2(x), heap3(x))
                      )
                ).unzip

            val (x0, x1) =
                p1.unzip

            val (x2, x3) =
                p2.unzip

            c `method_71473` (s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
            c `method_71473` (s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
            c `method_71473` (s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
            c `method_71473` (s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
            i += 1
        end for
    end writeData
end RuneStorage179

private[mica] object RuneStorage179:
    /**
     * shift is the entry count readData expects and the prefix of the namespace names writeData
     * writes.
     */
    val shift = RuneShift(179)

    given key: ComponentKey[RuneStorage179] = ComponentRegistry `getOrCreate` (
      class_2960 `method_60655` ("mica", "runes179"), classOf[RuneStorage179])
    end key
end RuneStorage179
