/*
 * Stores runes at long-keyed positions for a world, alongside four int side tables per position,
 * as a Cardinal Components component. readData rebuilds the rune map from indexed entries.
 * writeData groups positions by rune and writes one numbered block per rune: its id, the unpacked
 * positions, and each position's four side-table values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.`map AsScala`

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap}
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960

private [mica] case class RuneStorage682(
	val world : class_1937,
	val contents : Long2ObjectMap[Rune] = Duck.mkMap(),
	val heap0 : Long2IntMap = new Long2IntOpenHashMap,
	val heap1 : Long2IntMap = new Long2IntOpenHashMap,
	val heap2 : Long2IntMap = new Long2IntOpenHashMap,
	val heap3 : Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage {
	// lookups of absent positions yield EmptyRune
	contents.defaultReturnValue(EmptyRune)
	override type Concrete = RuneStorage682

	override def readData(c : class_11368) : Unit = {
		// If flag "m" is absent or true, all five maps are cleared first; if it is false, the read
		// merges into the existing contents.
		if (c.method_71433("m", true))
		{
			contents.clear
			heap0.clear
			heap1.clear
			heap2.clear
			heap3.clear
		}

		val count = c.method_71425("c", -1)

		count match {
			// Entries load only when "c" equals shift (682). Any other count, including the -1
			// default, loads nothing.
			case RuneStorage682.shift =>
				(0L until count)
				.map (i =>
					val k = c.method_71425(s"k$i", 0)
					val v = c.method_71424(s"v$i", 0)
					val p = c.method_71428(s"p${v}", emptyRuneKey.toString)
					(i, k, v, p)
				)
				.foreach { case (i, k, v, p) =>
					val t = class_2960.method_12829(p)
					// method_12829 returns null for a malformed id, and Option skips that entry.
					Option(t).foreach { r =>
						contents (k) = byHavingRegistry[Rune].method_63535(r)
					}
				}
			case _ => ()
		}
	}

	override def writeData(c : class_11372) : Unit = {
		// For example, {1->A, 2->A, 3->B} becomes A->[1,2], B->[3]. EmptyRune is dropped, so empty
		// slots are never written.
		val palette = contents.groupMap (_._2) (_._1) - EmptyRune
		var i       = 0
		for ((k, v) <- palette)
		{
			val ns = registryFor (byHavingRegistry[Rune]).method_10221 (k)
			c.method_71469 (s"${RuneStorage682.shift}${i}", ns.method_12836)
			c.method_71469 (s"p${i}", ns.method_12832)

			val (h,l) = v
			.map {x => unpackLong(x)}
			.unzip

			c.method_71473 (s"h${i}", h.toArray)
			c.method_71473 (s"d${i}", l.toArray)

			// Side-table values follow the position order, so index j in the h, d and x arrays all
			// refers to one position.
			val (p1, p2) = v
			.map { x =>
				((heap0(x), heap1(x)),
				(heap2(x), heap3(x)))
			}
			.unzip

			val (x0,x1) = p1.unzip
			val (x2,x3) = p2.unzip

			c.method_71473 (s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473 (s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473 (s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473 (s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

			i += 1
		}
	}

	final override given ComponentKey[Concrete] = RuneStorage682.key
}
private [mica] object RuneStorage682 {

	val shift : RuneShift.RuneShift = 682

	final given key : ComponentKey[RuneStorage682] = ComponentRegistry.getOrCreate (
			class_2960.method_60655 ("mica", "runes682"),
			classOf[RuneStorage682]
		)
}
