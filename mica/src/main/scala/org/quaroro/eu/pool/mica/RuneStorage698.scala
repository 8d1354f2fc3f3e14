/*
 * Persists a per-world map from long keys to runes as a component registered under the identifier
 * mica:runes698. Reading may first clear the map and four int heaps, then loads key/rune pairs by
 * registry identifier only when the stored count equals the fixed shift of 698. Writing groups
 * keys by rune and stores, per rune, its identifier, each key split into two ints, and the four
 * heap values for each key.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage698:
    import RuneShift.*

    /**
     * Serves both as the expected value of the stored "c" entry and as the number of entries
     * readData reads.
     */
    val shift: RuneShift = 698

    /** A component key, can be used to transfer rune data around. */
    given key: ComponentKey[RuneStorage698] = ComponentRegistry.getOrCreate(
        class_2960.method_60655("mica", "runes698"), 
        classOf[RuneStorage698]
    )

end RuneStorage698

/** Rune storage component with a fixed shift of `698`. */
private[mica] case class RuneStorage698(
        world: World,
        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
        heap0: Long2IntMap = new Long2IntOpenHashMap(),
        heap1: Long2IntMap = new Long2IntOpenHashMap(),
        heap2: Long2IntMap = new Long2IntOpenHashMap(),
        heap3: Long2IntMap = new Long2IntOpenHashMap()
    ) extends AbstractRuneStorage:

    // Lookups of absent keys yield EmptyRune, matching writeData, which leaves EmptyRune out of
    // the palette.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage698

    override def readData(c: ReadView): Unit = 
        // The flag defaults to true, so a view without "m" replaces the current contents, while
        // false merges the read entries into them.
        if c.method_71433("m", true) /* .getBoolean() */ then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()

        // Any other count, including the -1 default when "c" is absent, skips loading.
        c.method_71425("c", -1L) /* .getLong() */ match
        case RuneStorage698.shift =>
            for {
                i <- 0L until RuneStorage698.shift
                k = c.method_71425(s"k$i", 0L) /* .getLong() */
                v = c.method_71424(s"v$i", 0) /* .getInt() */
                // The name is looked up by v, not i, so several keys can share one palette entry.
                p = c.method_71428(s"p$v", emptyRuneKey.toString) /* .getString() */
            } do
                val t = class_2960.method_12829(p)
                // An unparsable string yields null, and that entry is skipped.
                Option(t).foreach: r =>
                    contents(k) = byHavingRegistry[Rune].method_63535(r)
        case _ => ()

    override def writeData(c: WriteView): Unit = 
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i: Int = 0
        for (k, v) <- palette do
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            // Names carry the palette index: i = 0 gives "6980", "p0", "h0", "d0" and "x00" to
            // "x03".
            c.method_71469(s"698$i", ns.method_12836) /* .putString() */
            c.method_71469(s"p$i", ns.method_12832) /* .putString() */
            val (h, l) = v.map(unpackLong(_)).unzip
            c.method_71473(s"h$i", h.toArray) /* .putIntArray() */
            c.method_71473(s"d$i", l.toArray) /* .putIntArray() */

            // These arrays follow the same key order as h and d.
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            c.method_71473(s"x${i}0", x0.toArray.map(x => x.asInstanceOf[Int])) /* .putIntArray() */
            c.method_71473(s"x${i}1", x1.toArray.map(x => x.asInstanceOf[Int])) /* .putIntArray() */
            c.method_71473(s"x${i}2", x2.toArray.map(x => x.asInstanceOf[Int])) /* .putIntArray() */
            c.method_71473(s"x${i}3", x3.toArray.map(x => x.asInstanceOf[Int])) /* .putIntArray() */
            i += 1

    final override given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage698.key
end RuneStorage698
