/*
 * Holds a world's runes keyed by long values, alongside four tables of int values under the same
 * keys, and saves and loads them through read and write views. writeData groups keys by rune into
 * a palette and writes each group under an index. The group's fields are the rune's registry id
 * parts, its keys split by unpackLong into two arrays, and four heap columns aligned with those
 * keys. readData can clear all five tables, then loads key-to-rune pairs only when the stored
 * count equals shift. The companion supplies shift and registers the component key this storage is
 * found under.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import scala.collection.convert.ImplicitConversions.`map AsScala`

/**
 * RuneStorage holds runes.
 * <p>
 * RuneStorage is attached to a world.
 * <p>
 * The storage is implemented as five hash tables. One maps the long keys to runes. The other four map the keys
 * to int values.
 */
private[mica] case class RuneStorage349(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
    override type Concrete = RuneStorage349

    // Lookups of absent keys return EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)

    def readData(c: ReadView): Unit =
        // A missing "m" flag defaults to true and empties all five tables before loading, while a
        // stored false merges loaded runes into what is already held.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()

        // A missing count reads as -1 and falls to the default case, so nothing is loaded.
        val count = c.method_71425("c", -1L)
        count match
            // Only a count equal to shift loads entries, reading indices 0 until 349. Missing k or
            // v values read as 0, the id string is looked up under "p" plus v rather than i, and
            // an id that fails to parse leaves that key unset.
            case RuneStorage349.shift =>
                (0L until RuneStorage349.shift)
                    .map(i =>
                        val k = c.method_71425(s"k$i", 0L)
                        val v = c.method_71424(s"v$i", 0)
                        val p = c.method_71428(s"p$v", emptyRuneKey.toString)
                        (i, k, v, p)
                    )
                    .foreach((i, k, v, p) =>
                        Option(class_2960.method_12829(p)).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
                    )
            case _ => ()
        ()

    def writeData(c: WriteView): Unit =
        // Keys are grouped by the rune they map to, and the EmptyRune group is dropped. For
        // example, keys 1 and 2 holding rune A and key 3 holding EmptyRune give a palette of A ->
        // [1, 2].
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        // Each rune group gets its own index i, which every field written for that group uses as
        // its suffix.
        var i = 0
        palette.foreach((k, v) =>
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469(s"349$i", ns.method_12836)
            c.method_71469(s"p$i", ns.method_12832)
            val (h, l) = v.map(x => unpackLong(x)).unzip
            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", l.toArray)
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // missing heap entries are written as 0
            c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
            i += 1
        )

    final override given ComponentKey[Concrete] = RuneStorage349.key

private[mica] object RuneStorage349:
    /**
     * readData requires a stored count equal to this value before it loads anything.
     */
    val shift: RuneShift.RuneShift = 349

    given key: ComponentKey[RuneStorage349] =
        // Registered under namespace "mica" with path "runes349".
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes349"), classOf[RuneStorage349])
