/*
 * Stores rune values keyed by packed long positions, plus four long-to-int side maps, and saves
 * and loads them through a component key. writeData groups positions by rune and writes, per rune,
 * its identifier parts, the unpacked position halves and the four side-map values. readData may
 * clear every map, then loads 129 indexed entries only when the stored count "c" equals 129.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960 as Identifier
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs._

private[mica] object RuneStorage129:
    val shift: RuneShift = 129

    /**
     * getOrCreate returns the key already registered for this identifier, so the instance exposes
     * that same key as its given.
     */
    given key: ComponentKey[RuneStorage129] = ComponentRegistry.getOrCreate(
        Identifier.method_60655("mica", "runes129"),
        classOf[RuneStorage129]
    )

private[mica]
case class RuneStorage129 (
    override val world: World,
    override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
    override type Concrete = RuneStorage129

    import RuneStorage129.{key => theKey}

    // Absent positions read as EmptyRune instead of null, which is why writeData can drop
    // EmptyRune from the palette.
    contents.defaultReturnValue(EmptyRune)

    override def readData(c: ReadView): Unit =
        // When the flag is absent, its default of true clears all five maps, so loading replaces
        // data rather than merging it.
        if c.method_71433("m", true) then
            contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()

        // Any other count, including the -1 default when "c" is absent, skips loading.
        c.method_71425("c", -1) match
            case RuneStorage129.shift =>
                (0L until RuneStorage129.shift)
                    .map { i =>
                        val k = c.method_71425("k" + i, 0L)
                        val v = c.method_71424("v" + i, 0)
                        // The name is looked up by the stored value v, not by i; a missing name
                        // falls back to the empty rune key.
                        val p = c.method_71428("p" + v, emptyRuneKey.toString)
                        (i, k, v, p)
                    }
                    .foreach {
                    case (_, k, _, p) => {
                        val t = Identifier method_12829 p
                        // Option drops a null parse result, so that position stays unset.
                        Option(t)
                            .foreach(r => contents(k) = summon[HasRegistry[Rune]].method_63535(r))
                    }
                }
            case _ => ()

    override def writeData(c: WriteView): Unit = {
        // For example, two cells holding rune A give the entry A -> List(k1, k2).
        val palette = contents
            .groupMap(_._2)(_._1)
            - EmptyRune

        var i = 0; palette.foreach {
            case (k, v) =>
                val ns = registryFor[Rune] method_10221 k
                c.method_71469("129" + i, ns.method_12836())
                c.method_71469("p" + i, ns.method_12832())

                val (h, l) = v
                    .map(unpackLong)
                    .unzip

                c.method_71473("h" + i, h.toArray)
                c.method_71473("d" + i, l.toArray)

                val (p1, p2) = v
                    .map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
                    .unzip

                val (x0, x1) = p1.unzip

                val (x2, x3) = p2.unzip

                c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
                c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
                c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
                c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

                i += 1
        }
    }

    override given ComponentKey[Concrete] = theKey
