/*
 * Stores a per-world table from long keys to runes, plus four long-to-int side maps, as a
 * component under a fixed key. readData can clear every map, then reads shift entries only when
 * the stored "c" marker equals shift. writeData groups keys by rune and writes one indexed block
 * per distinct rune: its id, its keys split by unpackLong, and each key's side-map values.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960

import org.quaroro.eu.pool.mica.Duck.mkMap
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage533(
  override val world:    World,
  contents:              Long2ObjectMap[Rune] = mkMap(),
  heap0:                 Long2IntMap = new Long2IntOpenHashMap(),
  heap1:                 Long2IntMap = new Long2IntOpenHashMap(),
  heap2:                 Long2IntMap = new Long2IntOpenHashMap(),
  heap3:                 Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

    type Concrete = RuneStorage533

    locally:
        // Absent keys read as EmptyRune, which writeData then drops from its palette.
        contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit = {
        // "m" falls back to true, so all five maps are cleared unless it is stored as false.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()

        c.method_71425("c", -1L) match
        case RuneStorage533.shift =>
            for {
                i <- 0L until RuneStorage533.shift
                k =  c.method_71425(s"k$i", 0L)
                v =  c.method_71424(s"v$i", 0)
                // The id is looked up by the entry's value v rather than by i, so several keys can
                // share one id.
                p =  c.method_71428(s"p$v", emptyRuneKey.toString)
            } {
                val t = class_2960.method_12829(p)
                // Ids that fail to parse come back null, and that entry is skipped.
                if t != null then contents(k) = byHavingRegistry[Rune].method_63535(t)
            }
        // Any other "c" value, including the -1 fallback, reads nothing.
        case _ => ()
        end match
    }

    override def writeData(c: WriteView): Unit = {
        val palette =
            contents
                .groupMap(_._2)(_._1) - EmptyRune

        var i = 0

        palette.foreach { (k, v) =>
            val ns = registryFor[Rune].method_10221(k)

            c.method_71469(s"533$i", ns.method_12836)
            c.method_71469(s"p$i", ns.method_12832)

            val (h, l) = v.map(unpackLong).unzip
            c.method_71473(s"h$i", h.toArray)
            c.method_71473(s"d$i", l.toArray)

            // Side values follow the same key order as h and d, so positions line up across all
            // six arrays.
            val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip

            // boxed values are unboxed with null read as 0
            c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
            c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

            i += 1
        }
    }

    final override given ComponentKey[RuneStorage533.this.Concrete] = RuneStorage533.key

end RuneStorage533

private[mica] object RuneStorage533:
    /**
     * Used both as the expected "c" marker and as readData's entry count.
     */
    val shift: RuneShift = 533

    /**
     * The component key registered with the Cardinal Components API.
     */
    final given key: ComponentKey[RuneStorage533] = ComponentRegistry.getOrCreate(
        class_2960.method_60655("mica", "runes533"),
        classOf[RuneStorage533],
    )
    
end RuneStorage533
