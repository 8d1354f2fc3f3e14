/*
 * Keeps a per-world map from packed long positions to runes, plus four long-to-int maps, and moves
 * them to and from a component's saved data. readData may clear everything first, then rebuilds
 * rune entries only when the stored "c" equals shift. writeData groups positions by rune and
 * writes one numbered block of keys per rune. The companion supplies shift and the component key
 * that the given instance returns.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import scala.collection.convert.ImplicitConversions.*
import net.minecraft.registry.Registry
import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs.Long2IntMap

import RuneShift.*
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage388(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    // (k: Long, v: Int)
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
    // Positions with no entry read as EmptyRune, so lookups never yield null.
    contents.defaultReturnValue(EmptyRune)

    override type Concrete = RuneStorage388
    import RuneStorage388.shift

    override def readData(c: ReadView): Unit = {
        // The flag defaults to true, so data without "m" also clears first; when it is false, the
        // entries read are merged into the current contents.
        if(c.method_71433(s"m", true)) {
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()
        }
        // The stored "c" value must equal shift; any other value, including the -1 default,
        // falls to the default case and reads nothing.
        c.method_71425("c", -1) match {
            case `shift` =>
                val chunkIds = (0L until shift).map{ i=>
                    val k = c.method_71425(s"k${i}", 0)
                    val v = c.method_71424(s"v${i}", 0)
                    // The name is looked up by v, not i; if it is absent, the empty rune's key
                    // string is used.
                    val p = c.method_71428(s"p${v}", emptyRuneKey.toString)
                    (i, k, v, p)
                }
                chunkIds.foreach { case (i, k, v, p) =>
                    val t = class_2960.method_12829(p)
                    // Option drops a null parse result, so that entry is skipped rather than
                    // stored.
                    for r <- Option(t) do contents(k) = summon[Registry[Rune]].method_63535(r)
                }
            case _ => ()
        }
    }

    override def writeData(c: WriteView): Unit = {
        // positions grouped by rune, without the empty rune
        val palette = contents
            .groupMap(_._2)(_._1).-(EmptyRune)
        // Numbers the palette entries so each rune's keys get suffixes 0, 1, 2 in iteration order.
        var i = 0
        palette
            .foreach{ case(k,v) =>
                val ns = registryFor[Rune].method_10221(k)
                c.method_71469(s"${shift}${i}", ns.method_12836)
                c.method_71469(s"p${i}", ns.method_12832)

                // Each position splits into two parts stored as parallel arrays, in the same order
                // as the heap arrays below.
                val (h,l) = v.map(unpackLong(_)).unzip
                c.method_71473(s"h${i}", h.toArray)
                c.method_71473(s"d${i}", l.toArray)

                // A position missing from a heap map yields that map's default return value, 0
                // unless changed.
                val (p1,p2) = v.map{ k=>
                    ((heap0(k),heap1(k)),(heap2(k),heap3(k)))
                }.unzip
                val (x0,x1) = p1.unzip
                val (x2,x3) = p2.unzip
                c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
                c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
                c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
                c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
                i+=1
            }
    }

    final override lazy given ComponentKey[Concrete] = RuneStorage388.key

private[mica] object RuneStorage388:
    val shift = RuneShift(388)

    /**
     * getOrCreate gives back the same key for the same name, so repeated use shares one
     * registration.
     */
    final lazy given key: ComponentKey[RuneStorage388] =
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica","runes388"), classOf[RuneStorage388])
