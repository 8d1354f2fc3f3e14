/*
 * Keeps a world-attached component, registered under the companion's key, that maps long position
 * keys to runes alongside four long-to-int side maps. writeData groups positions by rune into
 * numbered palette slots and stores each rune's identifier, its positions split by unpackLong, and
 * the matching side-map values as parallel int arrays. readData clears every map unless "m" is
 * false, then loads entries only when the stored "c" equals the shift.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.util.Identifier
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import scala.collection.convert.ImplicitConversions.given

import Duck.mkMap

private[mica] object RuneStorage188:
    import RuneShift.RuneShift

    val shift : RuneShift = RuneShift(188)

    given key : ComponentKey[RuneStorage188] = ComponentRegistry getOrCreate (Identifier.of("mica", "runes188"), classOf[RuneStorage188])

private[mica] case class RuneStorage188
    ( world: World
    , contents : Long2ObjectMap[Rune] = mkMap[Rune]()
    , heap0: Long2IntMap = Long2IntOpenHashMap()
    , heap1: Long2IntMap = Long2IntOpenHashMap()
    , heap2: Long2IntMap = Long2IntOpenHashMap()
    , heap3: Long2IntMap = Long2IntOpenHashMap()
    ) extends AbstractRuneStorage:

    // Positions that are absent read back as EmptyRune rather than null.
    contents defaultReturnValue EmptyRune

    override type Concrete = RuneStorage188

    override given ComponentKey[Concrete] = RuneStorage188.key

    override def readData(c: ReadView): Unit = {
        // A missing "m" counts as true, so a read replaces all state by default, while false
        // merges into the existing maps.
        if (c.getBoolean("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }

        // Only the 188 layout is understood; any other value reads nothing
        c.getLong("c", -1) match {
            // This pattern matches by equality with the shift value, so a missing "c" (read as -1)
            // ends the read.
            case RuneStorage188.shift => ()
            case _ => return
        }

        ((0L until RuneStorage188.shift)
            .map( i => {
                val k = c.getLong("k" + i, 0)
                val v = c.getInt("v" + i, 0)
                // Each entry finds its rune through its own "v" index, so several entries can
                // share one "p" slot.
                val p = c.getString("p" + v, emptyRuneKey.toString())
                (i, k, v, p)
            })
            .foreach((_, k, _, p) => 
                Option(Identifier.tryParse(p)) foreach  (r => {
                    contents(k) = byHavingRegistry get r
                })
            )
        )
    }

    override def writeData(c: WriteView): Unit = {
        // Positions grouped by the rune stored at them, empty runes left out
        val palette : Map[Rune, Iterable[java.lang.Long]] = contents.groupMap(_._2)(_._1) - EmptyRune

        // i numbers the slots from 0 in the palette's iteration order, and each array of a slot
        // uses the same i.
        var i = 0
        palette foreach { case (k, v) => 
            val ns = registryFor(byHavingRegistry) getId k
            c.putString("188" + i, ns.getNamespace())
            c.putString("p" + i, ns.getPath())

            val (h, l) = (for p <- v yield unpackLong(p)).unzip
            c.putIntArray("h" + i, h.toArray)
            c.putIntArray("d" + i, l.toArray)

            // Side values are gathered in the same order as the positions, so index j of every
            // array belongs to the j-th position.
            val (p1, p2) = (for p <- v yield ((heap0(p), heap1(p)), (heap2(p), heap3(p)))).unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip
            // asInstanceOf[Int] unboxes the Integer values for the int array.
            c.putIntArray("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
            c.putIntArray("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
            c.putIntArray("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
            c.putIntArray("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
            i += 1
        }
    }

end RuneStorage188
