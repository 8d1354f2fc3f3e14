/*
 * Holds a per-world component mapping packed long keys to Rune values, plus four long-to-int
 * tables over the same keys, and moves it to and from saved views. readData may clear every table,
 * then refills contents only when the stored count equals the shift; writeData groups keys by rune
 * and writes one indexed block per distinct rune.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.`map AsScala`
import scala.language.postfixOps

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.class_2960
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private [mica] object RuneStorage575 {
    val shift = RuneShift(575)
    given key: ComponentKey[RuneStorage575] =
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes575"),
                                      classOf[RuneStorage575])
}

private [mica] case class RuneStorage575 (
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
    override type Concrete = RuneStorage575

    final override given ComponentKey[Concrete] = RuneStorage575.key

    // Absent keys read as EmptyRune, not null.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit = {
        // Defaults to true, so a view without "m" resets all five maps.
        if (c.method_71433("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }
        // any other stored count is ignored
        c.method_71425("c", -1) match {
            // Each of the 575 indices reads key "k"+i and index "v"+i, then the id under "p"+v, so
            // entries may share one name.
            case code if code == RuneStorage575.shift.toLong => {
                for {
                    (i, k, v, p) <- (0L until RuneStorage575.shift.toLong)
                                  . map { i =>
                                      val k = c.method_71425("k" + i, 0L)
                                      val v = c.method_71424("v" + i, 0)
                                      val p = c.method_71428("p" + v, emptyRuneKey.toString)
                                      (i, k, v, p)
                                  }
                    id = class_2960.method_12829(p)
                    // Null ids are skipped, keeping that key's current rune.
                    if id ne null
                } contents.update(k, byHavingRegistry[Rune].method_63535(id))
            }
            case _ => ()
        }
    }

    override def writeData(c: WriteView): Unit = {
        // Inverts contents, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}, with EmptyRune
        // dropped.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        for((k, v) <- palette) {
            val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
            c.method_71469("" + RuneStorage575.shift + i, ns.method_12836())
            c.method_71469("p" + i, ns.method_12832())
            // unpackLong splits each key into two halves, written as arrays parallel to v.
            val (h, l) = v.map(unpackLong).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            val (x0, x1) = v.map(x => ((heap0(x): Integer, heap1(x): Integer),
                                       (heap2(x): Integer, heap3(x): Integer))) unzip
            val (x00, x01) = x0 unzip
            // The semicolon stops the next block being parsed as an argument to the postfix unzip.
            val (x10, x11) = x1 unzip;
            {
                // Heap values per key fill "x"+i+"0" to "x"+i+"3"; null boxes become 0.
                c.method_71473("x" + i + "0", x00.toArray.map(x => if(x eq null) 0 else x))
                c.method_71473("x" + i + "1", x01.toArray.map(x => if(x eq null) 0 else x))
                c.method_71473("x" + i + "2", x10.toArray.map(x => if(x eq null) 0 else x))
                c.method_71473("x" + i + "3", x11.toArray.map(x => if(x eq null) 0 else x))
            }
            i += 1
        }
    }
}
