/*
 * Keeps a per-world map from packed long positions to runes, plus four parallel int maps, and
 * moves them through save views as a component under a fixed key. Reading may clear everything,
 * then loads entries only when the stored "c" value equals the companion's shift, resolving each
 * name through the rune registry. Writing groups positions by rune, drops empty runes, and writes
 * each group's name, split positions and heap values under indexed keys.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.{class_2385, class_2960}
import net.minecraft.storage.{ReadView, WriteView}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage655(world : net.minecraft.world.World, contents: Long2ObjectMap[Rune] = Duck.mkMap(), heap0: Long2IntMap = new Long2IntOpenHashMap(), heap1: Long2IntMap = new Long2IntOpenHashMap(), heap2: Long2IntMap = new Long2IntOpenHashMap(), heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage:
	// Absent positions read as EmptyRune instead of null, which is also what lets writing filter
	// empty slots out.
	contents.defaultReturnValue(EmptyRune)
	override type Concrete = RuneStorage655
	override def readData(c: ReadView): Unit =
		import RuneShift.{*, given}
		// Clearing runs before the shift check, so a mismatched "c" value still leaves every map
		// empty.
		if c.method_71433("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		(c.method_71425("c", -1L): @unchecked) match
			case RuneStorage655.shift =>
				for
					i <- 0L until RuneStorage655.shift
					k = c.method_71425("k" + i, 0L)
					v = c.method_71424("v" + i, 0)
					p = c.method_71428("p" + v, emptyRuneKey.toString)
				do
					val t = class_2960.method_12829(p)
					// Names that fail to parse give null and are skipped rather than stored.
					if t != null then
						contents.update(k, summon[class_2385[Rune]].method_63535(t))
			case _ => ()
	override def writeData(c: WriteView): Unit =
		import RuneShift.given
		// one palette entry per rune, holding all positions that carry it
		val palette = contents.groupMap(_(1))(_(0)) - EmptyRune
		var i = 0
		for
			(k, v) <- palette
		do
			val ns: class_2960 = registryFor[Rune].method_10221(k)
			c.method_71469("655" + i, ns.method_12836)
			c.method_71469("p" + i, ns.method_12832)
			// unpackLong splits each position into two parts, stored in separate arrays at
			// matching indices.
			val (h, l) = v.map(unpackLong).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)
			val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x01, x11) = p1.unzip
			val (x21, x31) = p2.unzip
			c.method_71473("x" + i + "0", x01.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "1", x11.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "2", x21.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "3", x31.toArray.map(_.asInstanceOf[Int]))
			i = i + 1
	final override given ComponentKey[Concrete] = RuneStorage655.key
private[mica] object RuneStorage655:
	import RuneShift.*
	val shift: RuneShift = 655
	given key: ComponentKey[RuneStorage655] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes655"), classOf[RuneStorage655])
