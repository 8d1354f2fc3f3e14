/*
 * Keeps a per-world component mapping long keys to Rune values, with four long-to-int side maps
 * keyed the same way. readData may clear every map, then loads entries only when the stored "c"
 * value matches the shift. writeData groups keys by rune and writes one indexed block of arrays
 * per rune.
 */
package org.quaroro.eu.pool.mica

import scala.jdk.CollectionConverters.*
import it.unimi.dsi.fastutil.longs.{ Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap }
import net.minecraft.world.World
import net.minecraft.util.Identifier
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.storage.{WriteView, ReadView}

import Duck.mkMap

import AAA_Macros.{registryFor, byHavingRegistry}

private[mica] object RuneStorage22:
	val shift: RuneShift.RuneShift = RuneShift(22)
	final given key: ComponentKey[RuneStorage22] =
		ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes22"), classOf[RuneStorage22])

private[mica] case class RuneStorage22(world: World,
	contents: Long2ObjectMap[Rune] = mkMap(),
	heap0: Long2IntMap = new Long2IntOpenHashMap(),
	heap1: Long2IntMap = new Long2IntOpenHashMap(),
	heap2: Long2IntMap = new Long2IntOpenHashMap(),
	heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
	override type Concrete = RuneStorage22
	final override given ComponentKey[Concrete] = RuneStorage22.key
	import RuneStorage22.key
	// Lookups of absent keys return EmptyRune instead of null.
	contents.defaultReturnValue(EmptyRune)

	override def readData(c: ReadView): Unit =
		// Clearing happens when the "m" flag is true or absent, so a load replaces the state by
		// default.
		if c.method_71433("m", true) then
			contents.clear
			heap0.clear
			heap1.clear
			heap2.clear
			heap3.clear

		c.method_71425("c", -1L) match
			case RuneStorage22.shift =>
				def data(i: Long) =
					val k = c.method_71425(s"k$i", 0)
					val v = c.method_71424(s"v$i", 0)
					// The rune name is looked up by the entry's v value, not by its index i.
					val p = c.method_71428(s"p$v", emptyRuneKey.toString)
					(i, k, v, p)

				for (i, k, v, p) <- (0L until RuneStorage22.shift).map(data)
				do
					// Option turns a null parse result into None, so that entry is skipped.
					Option(Identifier.method_12829(p)).foreach: r =>
						contents.asScala(k) = byHavingRegistry[Rune].method_63535(r)
			case _ => ()

	override def writeData(c: WriteView): Unit =
		// Inverts contents into rune to keys: {5->A, 9->A, 7->B} becomes A->[5,9], B->[7], then
		// the EmptyRune group is dropped.
		val palette = contents.asScala.groupMap((_, k) => k)((k, _) => k).-(EmptyRune)
		var i = 0
		for (k, v) <- palette do
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469(s"22$i", ns.method_12836)
			c.method_71469(s"p$i", ns.method_12832)
			val (h, l) = v.map(unpackLong(_)).unzip
			c.method_71473(s"h$i", h.toArray)
			c.method_71473(s"d$i", l.toArray)
			// Keys absent from a heap map read as fastutil's default return value, 0 unless
			// changed.
			val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
			i += 1
