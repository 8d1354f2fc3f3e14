/*
 * Holds runes keyed by long values for one world, plus four long-to-int maps, and saves and loads
 * them through read and write views. readData can first clear all five maps, then reads entries
 * only when the stored "c" value equals 7. writeData groups keys by rune into a palette and writes
 * each rune's identifier along with parallel int arrays of its keys and heap values. The companion
 * object supplies the version constant and the component key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions._
import net.minecraft.world.World
import net.minecraft.util.Identifier
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.storage.{WriteView, ReadView}
import RuneShift.RuneShift

private[mica]
case class RuneStorage7 (
    world: World,
    contents: Long2ObjectMap[Rune]          = Duck.mkMap[Rune](),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
    
    override type Concrete = RuneStorage7

    override given ComponentKey[Concrete] = RuneStorage7.key

    // Missing keys read as EmptyRune rather than null.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit = {
        // An absent "m" flag counts as true, so state is cleared unless the flag is explicitly
        // false.
        if (c.getBoolean("m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }
        // "c" holds the format version; only version 7 is readable
        c.getLong("c", -1L) match {
            // This matches the stable value of shift (7), not a fresh binding.
            case RuneStorage7.shift =>
                for (
                    (i, k, v, p) <-
                        for (i <- 0L.until(RuneStorage7.shift))
                        yield {
                            val k = c.getLong(s"k$i", 0L)
                            val v = c.getInt(s"v$i", 0)
                            // The identifier is looked up by the read value v, not by the index i.
                            val p = c.getString(s"p$v", emptyRuneKey.toString())
                            (i,k,v,p)
                        }
                ) Option(Identifier.tryParse(p)).foreach { r =>
                    contents.update(k, byHavingRegistry[Rune].get(r))
                }
            case _ => ()
        }
    }
    override def writeData(c: WriteView): Unit = {
        val palette =
            contents
                .groupMap(_._2)(_._1)
                .-(EmptyRune)
        // Each palette rune gets its own index i in the key names, from 0 upward.
        var i = 0; palette foreach {
            (k,v) =>
                val ns = registryFor(byHavingRegistry[Rune]).getId(k)
                c.putString(s"7$i", ns.getNamespace())
                c.putString(s"p$i", ns.getPath())
                // unpackLong gives each key a pair, stored as two arrays of equal length.
                val (h, l) = v.map(unpackLong(_)).unzip
                c.putIntArray(s"h$i", h.toArray)
                c.putIntArray(s"d$i", l.toArray)
                // The heap values follow the order of v, so x arrays line up with h and d.
                val (p1, p2) = v.map{ x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
                val (x0, x1) = p1.unzip
                val (x2, x3) = p2.unzip
                c.putIntArray(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
                c.putIntArray(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
                c.putIntArray(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
                c.putIntArray(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
                i += 1
        }
    }
}

private[mica]
object RuneStorage7 {

    /**
     * This serves both as the version tag and as the entry count in readData.
     */
    val shift: RuneShift = 7

    given key: ComponentKey[RuneStorage7] = ComponentRegistry getOrCreate (
        Identifier.of("mica", "runes7"),
        classOf[RuneStorage7]
    )
}
