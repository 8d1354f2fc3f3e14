/*
 * Keeps a rune for each long key of a world, plus four int tables over the same keys, and is
 * registered as a component under the id "mica"/"runes753". readData may first empty every map,
 * then fills contents only when the value stored under "c" equals shift. writeData groups keys by
 * rune and writes each group under a running index i. For each group it writes the rune's
 * namespace and path, the two halves that unpackLong gives for each key, and that key's four heap
 * values.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private[mica] case class RuneStorage753(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
    // Keys that were never set read as EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage753
    override def readData(c: ReadView): Unit =
        // The maps are emptied only when the flag under "m" (default true) is set; otherwise
        // loaded entries are added over the existing ones.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()

        // A missing "c" reads as -1, so any value other than 753 loads nothing.
        c.method_71425("c", -1) match
            case RuneStorage753.shift =>
                for
                  i <- 0L until RuneStorage753.shift
                  k = c.method_71425("k" + i, 0)
                  v = c.method_71424("v" + i, 0)
                  p = c.method_71428("p" + v, emptyRuneKey.toString())
                do
                    // A string that fails to parse gives null and is skipped, leaving that key
                    // unset.
                    class_2960.method_12829(p) match
                        case null => ()
                        case t    => contents(k) = summon[HasRegistry[Rune]].method_63535(t)
            case _ => ()

    override def writeData(c: WriteView): Unit =
        // Inverts contents into rune to keys, e.g. {1->A, 2->A, 3->B} gives {A->[1,2], B->[3]};
        // the EmptyRune group is dropped.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune
        var i = 0
        palette.foreach { case (k, v) =>
            val ns = summon[HasRegistry[Rune]].registryFor.method_10221(k)
            c.method_71469("753" + i, ns.method_12836())
            c.method_71469("p" + i, ns.method_12832())
            val (h, l) = v.map(unpackLong(_)).unzip
            c.method_71473("h" + i, h.toArray)
            c.method_71473("d" + i, l.toArray)
            // Keys absent from a heap map give its default return value, 0 unless it was changed.
            val (p1, p2) = v
                .map: x =>
                    ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
                .unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
            i += 1
        }

    final override given ComponentKey[Concrete] = RuneStorage753.key
end RuneStorage753

private[mica] object RuneStorage753:
    import RuneShift.RuneShift
    /**
     * The same 753 is both the expected "c" value and the loop bound.
     */
    val shift: RuneShift = 753

    final given key: ComponentKey[RuneStorage753] =
        ComponentRegistry
            .getOrCreate(class_2960.method_60655("mica", "runes753"), classOf[RuneStorage753])
end RuneStorage753
