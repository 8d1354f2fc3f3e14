/*
 * Keeps one rune per long position key, plus four int maps per position, and saves and loads them
 * as a component. Reading may first clear every map, then loads 403 numbered rows only when the
 * stored "c" value equals the shift constant. Writing groups positions by rune, skips EmptyRune,
 * and writes one numbered block of arrays per rune.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}

import RuneShift.RuneShift

private[mica] case class RuneStorage403(world: World,
	contents: Long2ObjectMap[Rune] = Duck.mkMap(),
	heap0: Long2IntMap = Long2IntOpenHashMap(),
	heap1: Long2IntMap = Long2IntOpenHashMap(),
	heap2: Long2IntMap = Long2IntOpenHashMap(),
	heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
	override type Concrete = RuneStorage403
	// Positions with no entry read back as EmptyRune instead of null.
	contents.defaultReturnValue(EmptyRune)
	override def readData(c: ReadView) =
		// When "m" is absent its default true applies, so loaded rows replace the current contents
		// rather than merge into them.
		if c.method_71433("m", true) then
			contents.clear
			heap0.clear
			heap1.clear
			heap2.clear
			heap3.clear
		(c.method_71425("c", -1): @annotation.switch) match
			case RuneStorage403.shift =>
				def readRow(i: Long): (Long, Long, Int, String) =
					val k = c.method_71425("k" + i, 0)
					val v = c.method_71424("v" + i, 0)
					// The id is looked up under "p" plus the row's v value, not the row index.
					val p = c.method_71428("p" + v, emptyRuneKey.toString)
					(i, k, v, p)
				( for i <- 0L until RuneStorage403.shift
					yield readRow(i) ).foreach: (i, k, v, p) =>
						// A row whose id string does not parse yields null here, so that row is
						// skipped.
						Option(class_2960.method_12829(p)).foreach: r =>
							contents(k) = summon[HasRegistry[Rune]] method_63535 r
			// Any other "c" value, including the -1 default when "c" is absent, loads nothing.
			case _ => ()
	override def writeData(c: WriteView) =
		// positions grouped by rune, empty cells left out
		val palette = contents.groupMap((k, v) => v)((k, v) => k) - EmptyRune
		var i = 0
		palette.foreach: (k, v) =>
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469("403" + i, ns.method_12836)
			c.method_71469("p" + i, ns.method_12832)
			val (h, l) = v.map(unpackLong).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)
			// The four int values are gathered in the same order as the positions, so index j of
			// every array describes the same position.
			val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
			// Block numbers run from 0 up to the palette size minus one.
			i += 1
	final override given ComponentKey[Concrete] = RuneStorage403.key

private[mica] object RuneStorage403:
	val shift = 403: RuneShift
	given key: ComponentKey[RuneStorage403] = ComponentRegistry.getOrCreate(
		class_2960 method_60655 ("mica", "runes403"), classOf[RuneStorage403] )
