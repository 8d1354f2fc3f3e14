/*
 * Keeps a per-world component that maps long keys to Rune values, plus four long-to-int side maps,
 * and saves and loads it through read and write views. The companion object registers the
 * component key under "mica"/"runes241" and fixes the marker value 241. readData can clear every
 * map first, and it loads entries only when the stored "c" marker equals 241. writeData groups
 * keys by rune into a palette and writes, for each palette entry, its identifier parts, its keys
 * and their four side-map values as arrays that line up position by position.
 */
package org.quaroro.eu.pool.mica

import Defs.{_, given}
import RuneShift.RuneShift

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import net.minecraft.util.Identifier

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage241 {
	given key: ComponentKey[RuneStorage241] = ComponentRegistry.getOrCreate(
		Identifier.method_60655("mica", "runes241"), classOf[RuneStorage241])

	val shift: RuneShift = 241
}

private[mica] case class RuneStorage241
	(val world: World, val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
		val heap0: Long2IntMap = new Long2IntOpenHashMap, val heap1: Long2IntMap = new Long2IntOpenHashMap,
		val heap2: Long2IntMap = new Long2IntOpenHashMap, val heap3: Long2IntMap = new Long2IntOpenHashMap)
	extends AbstractRuneStorage:
	// Lookups of absent keys return EmptyRune rather than null, and writeData relies on this by
	// dropping EmptyRune from the palette.
	contents.defaultReturnValue(EmptyRune)
	override type Concrete = RuneStorage241
	override given ComponentKey[Concrete] = RuneStorage241.key

	override def readData(c: ReadView) =
		// The flag defaults to true, so data without "m" replaces the whole state instead of
		// merging into it.
		if (c.method_71433("m", true))
			contents.clear
			heap0.clear
			heap1.clear
			heap2.clear
			heap3.clear

		// A missing marker reads as -1, so nothing is loaded. Only 241 triggers the fixed loop
		// over indices 0 to 240.
		c.method_71425("c", -1:Long) match
		case RuneStorage241.shift =>
			for ((_, k, _, p) <-
				(0L until RuneStorage241.shift).map { i =>
					val k = c.method_71425("k"+i, 0:Long)
					val v = c.method_71424("v"+i, 0)
					// "v" is a palette index; the id of that palette entry is stored under "p"
					(i, k, v, c.method_71428("p"+v, emptyRuneKey.toString))
				})
				val t = Identifier.method_12829(p)
				// A palette id that does not parse gives no entry, and the key keeps its earlier
				// value.
				Option(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
		case _ => ()

	override def writeData(c: WriteView) =
		// For example, {5→A, 9→A, 7→B} becomes {A→[5,9], B→[7]}, and index i counts the distinct
		// runes.
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		for ((k, v) <- palette)
			val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
			c.method_71469("241"+i, ns.method_12836)
			c.method_71469("p"+i, ns.method_12832)
			val (h, l) = v.map(unpackLong).unzip
			c.method_71473("h"+i, h.toArray)
			c.method_71473("d"+i, l.toArray)
			// A side-map value that comes back null is written as 0, so each x array stays the
			// same length as the key arrays.
			val (p01, p23) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0, x1) = p01.unzip
			c.method_71473("x"+i+'0', x0.toArray.map(x => if (x == null) 0 else x.intValue))
			c.method_71473("x"+i+'1', x1.toArray.map(x => if (x == null) 0 else x.intValue))
			val (x2, x3) = p23.unzip
			c.method_71473("x"+i+'2', x2.toArray.map(x => if (x == null) 0 else x.intValue))
			c.method_71473("x"+i+'3', x3.toArray.map(x => if (x == null) 0 else x.intValue))
			i += 1
