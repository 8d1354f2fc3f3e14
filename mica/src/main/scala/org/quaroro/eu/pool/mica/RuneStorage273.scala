/*
 * Keeps a per-world component that maps long keys to runes, alongside four long-to-int side
 * tables, and serializes it. On write, keys are grouped into a palette by rune; each palette entry
 * gets an index i and parallel arrays of split keys and side-table values. On read, a header long
 * must equal shift before that many key, value and id entries are loaded into contents.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import RuneShift.{*, given}

/**
 * writeData reads the four heap maps at each key that holds a non-empty rune.
 */
private[mica] case class RuneStorage273(
	world: World,
	contents: Long2ObjectMap[Rune] = Duck.mkMap(),
	heap0: Long2IntMap = new Long2IntOpenHashMap(),
	heap1: Long2IntMap = new Long2IntOpenHashMap(),
	heap2: Long2IntMap = new Long2IntOpenHashMap(),
	heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
	override type Concrete = RuneStorage273
	given ComponentKey[Concrete] =
		RuneStorage273.key

	// Absent keys read as EmptyRune, which writeData drops from the palette, so empty slots are
	// never written.
	contents.defaultReturnValue(EmptyRune)

	override def readData(c: ReadView): Unit =
		if c.method_71433("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		
		// A missing "c" entry yields -1 and skips loading; only an exact match with shift goes on
		// to load entries.
		c.method_71425("c", -1L) match
		case RuneStorage273.shift =>
			val entries = for i <- 0L until RuneStorage273.shift yield
				val k = c.method_71425(s"k$i", 0L)
				val v = c.method_71424(s"v$i", 0)
				val p = c.method_71428(s"p$v", emptyRuneKey.toString)
				(i, k, v, p)
			entries.foreach:
				case (i, k, v, p) =>
					// A null parse result for p is skipped, which leaves that key unset.
					val t = class_2960.method_12829(p)
					Option(t).foreach: r =>
						contents.update(k,
							summon[HasRegistry[Rune]].method_63535(r))
		case _ => ()
	
	override def writeData(c: WriteView): Unit =
		// With rune A at three keys and rune B at two, palette holds two entries, written with i =
		// 0 and i = 1.
		var palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		
		palette.foreach: (k, v) =>
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469(s"273$i", ns.method_12836)
			c.method_71469(s"p$i", ns.method_12832)
			
			// unpackLong turns each key into a pair, stored as the parallel arrays h$i and d$i in
			// palette order.
			val (h, l) = v.map(unpackLong(_)).unzip
			c.method_71473(s"h$i", h.toArray)
			c.method_71473(s"d$i", l.toArray)
			
			val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			// missing heap entries are written as 0
			c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
			c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
			c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
			c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
			i += 1
		
private[mica] object RuneStorage273:
	val shift: RuneShift = RuneShift(273)

	given key: ComponentKey[RuneStorage273] = ComponentRegistry.getOrCreate(
		class_2960.method_60655("mica", "runes273"),
		classOf[RuneStorage273])
