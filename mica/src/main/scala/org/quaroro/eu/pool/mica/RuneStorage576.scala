/*
 * Holds a map from long keys to runes, whose missing keys read as EmptyRune, plus four long-to-int
 * side maps keyed the same way, and moves them to and from keyed data under the component key
 * "mica:runes576". writeData groups keys by rune and drops EmptyRune. Then, for each rune in turn,
 * it writes the rune's id, the split key halves and the four side-map values under suffixes
 * numbered from 0. readData may clear everything first, and loads entries only when the "c" value
 * matches shift.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.{class_11368, class_11372, class_1937, class_2385, class_2960}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage576(
	world :class_1937,
	contents :Long2ObjectMap[Rune] = Duck.mkMap(),
	heap0 :Long2IntMap = Long2IntOpenHashMap(),
	heap1 :Long2IntMap = Long2IntOpenHashMap(),
	heap2 :Long2IntMap = Long2IntOpenHashMap(),
	heap3 :Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
	override type Concrete =RuneStorage576

	// Absent keys read as EmptyRune rather than null.
	contents.defaultReturnValue(EmptyRune)

	override def readData(c :class_11368) :Unit = {
		// All five maps are cleared together, so no side-map value outlives its rune entry.
		if (c.method_71433("m", true)) {
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		}
		c.method_71425("c", -1L) match {
			case RuneStorage576.shift =>
				(0L until RuneStorage576.shift).map {i =>
					val k = c.method_71425("k"+i, 0L)
					val v = c.method_71424("v"+i, 0)
					val p = c.method_71428("p"+v, emptyRuneKey.toString)
					(i, k, v, p)
				}.foreach {
					case (i, k, v, p) =>
						// An id that yields null is skipped, so that key keeps its previous rune.
						Option(class_2960.method_12829(p)).foreach {r =>
							contents(k) = byHavingRegistry[Rune].method_63535(r)
						}
				}
			case _ => ()
		}
	}

	final override given ComponentKey[Concrete] = RuneStorage576.key

	override def writeData(c :class_11372) :Unit = {
		// Example: {1→A, 2→A, 3→EmptyRune} becomes {A→[1, 2]}.
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		// Counts palette entries, so key suffixes run 0, 1, 2 in iteration order.
		var i = 0
		palette.foreach {case (k, v) =>
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469("576"+i, ns.method_12836)
			c.method_71469("p"+i, ns.method_12832)
			val (h, l) = v.map(x => unpackLong(x)).unzip
			c.method_71473("h"+i, h.toArray)
			c.method_71473("d"+i, l.toArray)
			// The four heap values keep the same position as their key's halves in the "h" and "d"
			// arrays.
			val (p1, p2) = v.map {x =>
				((heap0(x), heap1(x)), (heap2(x), heap3(x)))
			}.unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			c.method_71473("x"+i+"0", x0.toArray.map(x => if (x == null) 0 else x))
			c.method_71473("x"+i+"1", x1.toArray.map(x => if (x == null) 0 else x))
			c.method_71473("x"+i+"2", x2.toArray.map(x => if (x == null) 0 else x))
			c.method_71473("x"+i+"3", x3.toArray.map(x => if (x == null) 0 else x))
			i += 1
		}
	}
}
private[mica] object RuneStorage576 {
	val shift :RuneShift.RuneShift = RuneShift(576)

	given key :ComponentKey[RuneStorage576] =
		ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes576"), classOf[RuneStorage576])
}
