package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960
import net.minecraft.world.World
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2IntMap

/** Rune storage component that reads a fixed count of 372 entries. */
private[mica] case class RuneStorage372(
  override val world: World,
  override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  override val heap0: Long2IntMap = new Long2IntOpenHashMap,
  override val heap1: Long2IntMap = new Long2IntOpenHashMap,
  override val heap2: Long2IntMap = new Long2IntOpenHashMap,
  override val heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
    // Absent positions read as EmptyRune, the same value writeData leaves out of the palette, so
    // an empty cell and a missing one look alike.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage372

    override def readData(c: ReadView): Unit =
        // Reset the state, if forced.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        
        // The stored count must match the capacity; any other value is ignored.
        // Hard coded.
        c.method_71425("c", -1) match
        // Any other count, including the -1 default for a missing entry, reads nothing and leaves
        // the current state.
        case RuneStorage372.shift =>
            (for {
                i <- 0L until RuneStorage372.shift

                // A missing key defaults to position 0.
                k = c.method_71425(s"k$i", 0L)
                // Local palette.
                v = c.method_71424(s"v$i", 0)

                // Default allows for a missing entry in the palette.
                p = c.method_71428(s"p$v", emptyRuneKey.toString)
            } yield (i, k, v, p))
            // Put into the grid, if the entry parses as an identifier.
            .foreach { case (i, k, v, p) =>
                // An unparsable id gives null, which Option turns into a skip, so that cell keeps
                // its prior rune.
                Option(class_2960.method_12829(p)).foreach(r =>
                    contents(k) = byHavingRegistry[Rune].method_63535(r)
                )
            }
        case _ => ()
    end readData

    override def writeData(c: WriteView): Unit =
        // Group together the keys according to their value. We can then create a palette to compress
        // the entries.
        val palette = contents.groupMap(_._2)(_._1) - EmptyRune

        var i = 0
        palette.foreach {
            case (k, v) =>
                // Log the palette namespace.
                val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
                c.method_71469(s"372$i", ns.method_12836)
                // Log the palette entry.
                c.method_71469(s"p$i", ns.method_12832)

                // Int arrays for the rune positions.
                val (h, l) = v.map(unpackLong).unzip
                // These arrays are parallel: index j of both comes from the j-th position in v, as
                // do the x arrays below.
                c.method_71473(s"h$i", h.toArray)
                c.method_71473(s"d$i", l.toArray)
                // Int arrays for the heap values; missing entries become 0.
                val (p1, p2) = v.map(x => (
                        (heap0(x), heap1(x)),
                        (heap2(x), heap3(x))
                )).unzip
                val (x0, x1) = p1.unzip
                val (x2, x3) = p2.unzip
                c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
                c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
                c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
                c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

                // Palette indices run from 0 to size-1 in the map's iteration order.
                i += 1
        }
    end writeData

    final override given ComponentKey[Concrete] = RuneStorage372.key
end RuneStorage372

private[mica] object RuneStorage372:
    val shift: RuneShift.RuneShift = RuneShift(372)

    given key: ComponentKey[RuneStorage372] = 
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes372"), classOf[RuneStorage372])
end RuneStorage372
