/*
 * A per-world component maps packed long keys to Rune values and keeps four long-to-int maps
 * beside them. readData may clear all five maps first, then loads entries only when the value
 * under "c" matches RuneStorage331.shift. writeData groups keys by rune, leaving out EmptyRune,
 * and writes one indexed set of fields per group: the rune identifier's two parts, the two
 * unpacked halves of each key, and each key's four heap values.
 */
package org.quaroro.eu.pool.mica

import _root_.net.minecraft._
import _root_.org.ladysnake.cca.api.v3.component._
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import scala.collection.convert.ImplicitConversions._

/**
 * The four heap maps are written per key alongside contents, so they are read with the same keys
 * as contents.
 */
private[mica] case class RuneStorage331(
    world:    class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
    heap0:    Long2IntMap = new Long2IntOpenHashMap(),
    heap1:    Long2IntMap = new Long2IntOpenHashMap(),
    heap2:    Long2IntMap = new Long2IntOpenHashMap(),
    heap3:    Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
    // absent positions read back as the empty rune
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage331

    final override given ComponentKey[Concrete] = RuneStorage331.key

    override def readData(c: class_11368): Unit = {
        // When the flag under "m" (default true) holds, all five maps are cleared before loading;
        // otherwise loaded entries are merged over the existing ones.
        if(c.method_71433("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }

        // Entries are read only when "c" equals 331. Any other value falls to the default case
        // and reads nothing.
        (c.method_71425("c", -1): @unchecked) match {
        case RuneStorage331.shift => for {
            i <- 0L until RuneStorage331.shift
            k = c.method_71425(s"k$i", 0L)
            v = c.method_71424(s"v$i", 0)
            // The identifier is looked up under "p" plus the read value, and falls back to the
            // empty rune's key.
            p = c.method_71428(s"p$v", emptyRuneKey.toString())
            // A null parse result becomes None, which skips that entry.
            r <- Option(class_2960.method_12829(p))
        } {
            contents.update(k, summon[class_2385[Rune]].method_63535(r))
        }
        case _ => ()
        }
    }

    override def writeData(c: class_11372): Unit = {
        val palette = contents
            .groupMap(_._2)(_._1).-(EmptyRune)
        var i = 0
        for((k, v) <- palette) {
            val ns = registryFor[Rune].method_10221(k)
            c.method_71469("331" + i, ns.method_12836())
            c.method_71469("p" + i, ns.method_12832())
            // h and d stay in the same order as v, so index j in every array refers to the same
            // key.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)

            val (p1, p2) = v.map { x =>
                ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
            }.unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip

            // Null heap values are written as 0.
            c.method_71473("x" + i + "0", x0.toArray.map {
                case null => 0
                case n => n
            });      c.method_71473("x" + i + "1", x1.toArray.map{case null => 0
                case n => n})
            c.method_71473("x" + i + "2", x2.toArray.map{case null => 0
                case n => n});      c.method_71473("x" + i + "3", x3.toArray.map{case null => 0
                case n => n})

            i = i + 1
        }

    }
}

private[mica] object RuneStorage331 {
    /**
     * This value is also the one "c" must equal for readData to load entries.
     */
    val shift: RuneShift.RuneShift = RuneShift(331)
    final given key: ComponentKey[RuneStorage331] = ComponentRegistry
        .getOrCreate(class_2960.method_60655("mica", "runes331"),
            classOf[RuneStorage331])
}
