/*
 * Holds a world-bound component mapping long keys to runes, plus four long-to-int maps. readData
 * may first clear every map, then loads runes only when the stored count equals shift. writeData
 * groups keys by rune and writes one indexed block per rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_11368
import net.minecraft.class_11372
import RuneShift.RuneShift
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage624(world: class_1937,
																							contents: Long2ObjectMap[Rune] = Duck.mkMap(),
																							heap0: Long2IntMap = new Long2IntOpenHashMap,
																							heap1: Long2IntMap = new Long2IntOpenHashMap,
																							heap2: Long2IntMap = new Long2IntOpenHashMap,
																							heap3: Long2IntMap = new Long2IntOpenHashMap)
extends AbstractRuneStorage:
	// Absent keys read back as EmptyRune instead of null.
	contents.defaultReturnValue(EmptyRune)

	override type Concrete = RuneStorage624

	override def readData(c: class_11368): Unit =
		// The flag defaults to true, so data lacking it replaces the contents rather than merging.
		if c.method_71433("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()

		// Any other count, including the -1 default for a missing entry, leaves the runes
		// untouched.
		c.method_71425("c", -1L) match
		case RuneStorage624.shift => for {
			i <- 0L until RuneStorage624.shift
			k = c.method_71425("k" + i, 0L)
			v = c.method_71424("v" + i, 0)
			p = c.method_71428("p" + v, emptyRuneKey.toString())
		} do Option(class_2960.method_12829(p)).foreach(r => contents(k) = summon[class_2385[Rune]].method_63535(r))
		case _ => ()

	override def writeData(c: class_11372): Unit =
		// Inverts the map, e.g. {1→A, 2→A, 3→B} gives A→[1,2], B→[3], then drops EmptyRune.
		val palette = contents.groupMap{ (k, v) => v }{ (k, v) => k } - EmptyRune
		var i = 0
		palette.foreach { (k, v) =>
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469("624" + i, ns.method_12836())
			c.method_71469("p" + i, ns.method_12832())

			// unpackLong splits each key in two, stored as parallel arrays.
			val (h, l) = v.map(unpackLong(_)).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)

			val (x0, x1) = v.map{ k => ((heap0(k), heap1(k)),
																	(heap2(k), heap3(k))) }.unzip
			val (x00, x01) = x0.unzip
			val (x10, x11) = x1.unzip
			c.method_71473("x" + i + "0", x00.toArray.map(x => if x == null then 0 else x))
			c.method_71473("x" + i + "1", x01.toArray.map(x => if x == null then 0 else x))
			c.method_71473("x" + i + "2", x10.toArray.map(x => if x == null then 0 else x))
			c.method_71473("x" + i + "3", x11.toArray.map(x => if x == null then 0 else x))

			// One index per rune keeps its name, key and heap arrays under matching suffixes.
			i = i + 1
		}

	final override given ComponentKey[Concrete] = RuneStorage624.key

private[mica] object RuneStorage624:
	val shift: RuneShift = RuneShift(624)

	final given key: ComponentKey[RuneStorage624] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes624"), classOf[RuneStorage624])
