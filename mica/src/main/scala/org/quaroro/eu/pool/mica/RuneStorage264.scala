/*
 * Keeps a per-world store mapping packed long positions to runes, plus four long-to-int side maps,
 * and saves it as a registry component under "mica:runes264". Reading optionally clears
 * everything, then, only when the stored count tag equals 264, rebuilds rune entries by resolving
 * identifier strings through the rune registry. Writing groups positions by rune as a palette and
 * emits, per palette entry, the rune's namespace and path, the split position halves and the four
 * side-map values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.given

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import net.minecraft.class_2960
import net.minecraft.storage.ReadView as ReadViewIn
import net.minecraft.storage.WriteView as WriteViewIn
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import RuneShift.RuneShift

private[mica] object RuneStorage264:
	final given key: ComponentKey[RuneStorage264] = ComponentRegistry getOrCreate (class_2960 method_60655 ("mica", "runes264"), classOf[RuneStorage264])
	/**
	 * Used as the expected tag, the number of entries read and the prefix of the namespace key.
	 */
	val shift: RuneShift = 264

import RuneStorage264.shift

private[mica] case class RuneStorage264(
	override val world: World,

	override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
	override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
	override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
	override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
	override val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
	// Lookups of absent positions return EmptyRune instead of null.
	contents.defaultReturnValue(EmptyRune)

	override type Concrete = RuneStorage264

	override def readData(c: ReadViewIn) =
		// The flag defaults to true, so an input without it still clears all five maps.
		if (c method_71433 ("m", true)) {
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		}
		(c method_71425 ("c", -1L)) match
			case `shift` =>
				(for {
					i <- 0L until shift.longValue()
					k: Long = c method_71425 (s"k$i", 0L)
					v: Int = c method_71424 (s"v$i", 0)
					// The path key is indexed by the read value v, not by i: if v3 is 5, entry 3
					// reads "p5".
					p: String = c method_71428 (s"p$v", emptyRuneKey.toString())
				} yield (i, k, v, p))
				.foreach((_, k, v, p) => {
					val t = class_2960 method_12829 p
					// An unparsable identifier gives null, so that entry is skipped.
					Option(t).foreach(r => {
						contents(k) = byHavingRegistry[Rune] method_63535 r
					})
				})
			case _ => ()

	override def writeData(c: WriteViewIn) = {
		// rune -> positions holding it; empty runes are not stored
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		palette.foreach((k, v) => {
			val ns = registryFor(byHavingRegistry[Rune]) method_10221 k
			// With shift 264 the first entry's key is "2640".
			c method_71469 (s"${shift}$i", ns.method_12836())
			c method_71469 (s"p$i", ns.method_12832())
			val (h, l) = v.map(unpackLong).unzip
			c method_71473 (s"h$i", h.toArray)
			c method_71473 (s"d$i", l.toArray)
			// Keeps the four side-map values in the same order as the positions.
			val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			c method_71473 (s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
			c method_71473 (s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
			c method_71473 (s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
			c method_71473 (s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
			i += 1
		})
	}

	override final given ComponentKey[Concrete] = RuneStorage264.key
