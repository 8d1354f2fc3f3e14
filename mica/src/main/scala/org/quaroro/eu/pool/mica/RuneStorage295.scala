/*
 * Keeps a component tied to `world` that maps long keys to runes, alongside four integer maps
 * keyed by the same longs. readData can reset all five maps and then loads entries only when the
 * stored count equals 295. writeData groups keys by rune, drops EmptyRune, and writes each group
 * under its own index. The companion object supplies that count and the component key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions._

import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs._
import net.minecraft.class_11368
import net.minecraft.class_11372

/**
 * writeData reads the four heap maps with apply, so a key missing from one of them yields that
 * map's default return value, which is 0 for a fastutil map unless it is changed.
 */
private[mica] case class RuneStorage295(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
    override type Concrete = RuneStorage295

    {
        // Positions without an entry read as `EmptyRune`.
        contents.defaultReturnValue(EmptyRune)
    }

    override def readData(c: class_11368): Unit = {
        // Flag "m" defaults to true, so an absent flag also wipes every map; when it is false,
        // loaded entries are merged over the existing ones.
        if (c.method_71433("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }

        // Only the layout with 295 entries is accepted.
        c.method_71425("c", -1L) match {
            // Any other count, including the -1 default for a missing "c", loads nothing.
            case RuneStorage295.shift =>
                (0L until RuneStorage295.shift)
                    .map(i => {
                        val k = c.method_71425("k" + i, 0L)
                        val v = c.method_71424("v" + i, 0)
                        // The id string is looked up by the value index v rather than by i, so
                        // several keys can share one entry.
                        val p = c.method_71428("p" + v, emptyRuneKey.toString)
                        (i, k, v, p)
                    })
                    .foreach { case (_, k, _, p) =>
                        // Option drops a null parse result, so an unparsable id leaves key k
                        // untouched.
                        Option(class_2960.method_12829(p)).foreach(rune => {
                            contents(k) = summon[class_2385[Rune]].method_63535(rune)
                        })
                    }
            case _ =>
        }
    }

    override def writeData(c: class_11372): Unit = {

        // Note: This will lose keys with the value `EmptyRune`. Those are not
        // meant to be representable anyway.
        val palette = this
            .contents
            .groupMap { case (_, v) => v } { case (k, _) => k } - EmptyRune

        // i numbers the rune groups in iteration order, giving suffixes 0, 1, 2 and so on with no
        // gaps.
        var i = 0
        for ((k, v) <- palette) {
            // Namespace and path of the rune's registry id.
            val ns = registryFor[Rune]
                .method_10221(k)

            c.method_71469("295" + i, ns.method_12836())
            c.method_71469("p" + i, ns.method_12832())

            // unpackLong splits each key into a pair, so the third key's two parts sit at index 2
            // of both h and l.
            val (h, l) = v
                .map(unpackLong(_))
                .unzip

            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)

            // Heap values are gathered in v's order, so each x array lines up index by index with
            // h and d.
            val (p1, p2) = v
                .map(k => {
                    ((heap0(k), heap1(k)), (heap2(k), heap3(k)))
                })
                .unzip

            val (x01, x11) = p1.unzip
            val (x21, x31) = p2.unzip
            c.method_71473("x" + i + "0", x01.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "1", x11.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "2", x21.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "3", x31.toArray.map(_.asInstanceOf[Int]))
            i += 1
        }
    }

    override given ComponentKey[Concrete] =
        RuneStorage295.key
}

private[mica] object RuneStorage295 {
    import RuneShift.RuneShift

    val shift: RuneShift = 295

    given key: ComponentKey[RuneStorage295] =
        ComponentRegistry.getOrCreate(
          class_2960.method_60655("mica", "runes295"),
          classOf[RuneStorage295]
        )
}
