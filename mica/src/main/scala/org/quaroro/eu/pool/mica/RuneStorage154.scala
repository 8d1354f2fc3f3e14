/*
 * Stores runes by long key, plus four long-to-int maps, and saves them through a component key.
 * writeData groups keys by rune and writes one indexed entry for each distinct non-empty rune: its
 * identifier, each key split by unpackLong, and the four map values for each key. readData clears
 * every map unless "m" reads false, then sets runes only when "c" equals shift.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift
import scala.collection.convert.ImplicitConversions._
import it.unimi.dsi.fastutil.longs._
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage154(
	world: World,
	contents: Long2ObjectMap[Rune] = Duck.mkMap(),
	heap0: Long2IntMap = new Long2IntOpenHashMap,
	heap1: Long2IntMap = new Long2IntOpenHashMap,
	heap2: Long2IntMap = new Long2IntOpenHashMap,
	heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
	override type Concrete = RuneStorage154

	// Absent keys read as EmptyRune instead of null, and writeData leaves that rune out.
	contents.defaultReturnValue(EmptyRune)

	final override given ComponentKey[Concrete] = RuneStorage154.key

	override def readData(c: ReadView): Unit =
		// everything is cleared unless "m" is explicitly false
		if c.method_71433("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		// Any other value, including the -1 default when "c" is missing, leaves contents
		// unchanged.
		c.method_71425("c", -1L) match
			case RuneStorage154.shift => (0L until RuneStorage154.shift)
				.map: i =>
					val k = c.method_71425("k" + i, 0L)
					val v = c.method_71424("v" + i, 0)
					// The identifier is looked up by v, not by i; when it is missing, emptyRuneKey
					// is used.
					val p = c.method_71428("p" + v, emptyRuneKey.toString)
					(i, k, v, p)
				.foreach:
					case (_, k, _, p) =>
						// An identifier that fails to parse is skipped, so that key keeps its
						// earlier rune.
						for t <- Option(class_2960.method_12829(p)) do
							contents(k) = byHavingRegistry[Rune].method_63535(t)
			case _ => ()

	override def writeData(c: WriteView): Unit =
		// For example, keys 1 and 2 holding A and key 3 holding B give A→[1, 2] and B→[3], written
		// at indices 0 and 1.
		val palette = contents
			.groupMap(_._2)(_._1)
			.-(EmptyRune)
		var i = 0
		for (k, v) <- palette do
			val ns = registryFor(using byHavingRegistry[Rune]).method_10221(k)
			c.method_71469("154" + i, ns.method_12836())
			c.method_71469("p" + i, ns.method_12832())
			// The h, d and x arrays follow the order of v, so position j in each refers to the
			// same key.
			val (h, l) = v.map(unpackLong(_)).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)
			// unboxing shenanigans are Real here
			val (p1, p2) =
				def heapsFor(x: java.lang.Long) =
					((heap0.apply(x), heap1.apply(x)), (heap2.apply(x), heap3.apply(x)))
				v.map(heapsFor).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			// A key missing from a heap map comes back as a null Integer and is written as 0.
			def nullToZero(x: Integer): Int = if x == null then 0 else x
			c.method_71473("x" + i + "0", x0.toArray.map(x => nullToZero(x)))
			c.method_71473("x" + i + "1", x1.toArray.map(x => nullToZero(x)))
			c.method_71473("x" + i + "2", x2.toArray.map(x => nullToZero(x)))
			c.method_71473("x" + i + "3", x3.toArray.map(x => nullToZero(x)))
			i += 1

private[mica] object RuneStorage154:
	/**
	 * readData accepts rune entries only when "c" equals this value.
	 */
	val shift: RuneShift = 154
	given key: ComponentKey[RuneStorage154] = ComponentRegistry.getOrCreate(class_2960.method_60655(
		"mica",
		"runes154"
	), classOf[RuneStorage154])
