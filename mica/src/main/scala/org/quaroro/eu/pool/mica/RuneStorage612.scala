/*
 * Stores runes per packed long position, plus four int maps of extra values, and converts them to
 * and from save data. readData may wipe all maps, then reads 612 indexed entries only when the
 * count field matches. writeData groups positions by rune and writes each group's identifier, its
 * split keys and four value arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import Duck.mkMap

private[mica] object RuneStorage612:
	val shift: RuneShift.RuneShift = 612

	given key: ComponentKey[RuneStorage612] = ComponentRegistry
		.getOrCreate(class_2960.method_60655("mica", "runes612"), classOf[RuneStorage612])

// Mutable
private[mica]
case class RuneStorage612(
	world: class_1937,
	// key: chunk:pos, z.B. 5:31
	contents: Long2ObjectMap[Rune] = mkMap(),
	heap0: Long2IntMap = new Long2IntOpenHashMap,
	heap1: Long2IntMap = new Long2IntOpenHashMap,
	heap2: Long2IntMap = new Long2IntOpenHashMap,
	heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
	// Absent keys read as EmptyRune, not null; writeData drops that rune, so empty positions are
	// never saved.
	contents.defaultReturnValue(EmptyRune) // achtung auf serialisierung
	override type Concrete = RuneStorage612
	override given ComponentKey[Concrete] = RuneStorage612.key

	override def readData(c: class_11368): Unit =
		// The flag defaults to true, so data without it replaces the current contents instead of
		// merging.
		if c.method_71433("m", true) then
			contents.clear
			heap0.clear
			heap1.clear
			heap2.clear
			heap3.clear
		c.method_71425("c", -1) match
		// Any other count, including the missing-tag default of -1, leaves the maps unchanged.
		case RuneStorage612.shift =>
			val z: Seq[(Long, Long, Int, String)] = for
				i <- 0L until RuneStorage612.shift
			yield
				val k = c method_71425 ("k" + i, 0)
				val v = c method_71424 ("v" + i, 0)
				val p = c.method_71428("p" + v, emptyRuneKey.toString)
				(i, k, v, p)
			for (i, k, v, p) <- z do
				val r = class_2960 method_12829 p
				// Identifiers that cannot be parsed give null and are skipped.
				if r != null then contents.update(k, byHavingRegistry method_63535 r)
		case _ => ()

	override def writeData(c: class_11372): Unit =
		// TODO: hier geht doch bestimmt noch mehr zu optimieren...
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		for (k, v) <- palette do
			val ns = registryFor(byHavingRegistry).method_10221(k)
			c.method_71469(s"612${i}", ns.method_12836)
			c.method_71469("p" + i, ns.method_12832)
			// unpackLong splits each position key into two values stored in parallel arrays.
			val (h, l) = v.map(unpackLong).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)
			// Positions missing from a heap map read as that map's default return value.
			val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
			i += 1
