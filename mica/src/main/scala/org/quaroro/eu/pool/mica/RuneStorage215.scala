/*
 * Keeps runes keyed by long positions, plus four long-to-int maps (heap0 to heap3) keyed by the
 * same longs, and saves and loads them as a component. readData can clear all five maps, then
 * fills contents only when the "c" entry equals the companion's shift of 215. writeData groups
 * positions by rune and writes, for each rune index i, its id parts, the split position longs and
 * the four heap values. The companion holds that shift and the component key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.{ ComponentKey, ComponentRegistry }

import it.unimi.dsi.fastutil.longs.{ Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap }

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960

import RuneShift.RuneShift

private[mica] case class RuneStorage215(
												   world:    class_1937,
												   contents: Long2ObjectMap[Rune] = Duck.mkMap(),

												   heap0: Long2IntMap = Long2IntOpenHashMap(),
												   heap1: Long2IntMap = Long2IntOpenHashMap(),
												   heap2: Long2IntMap = Long2IntOpenHashMap(),
												   heap3: Long2IntMap = Long2IntOpenHashMap(),
											 ) extends AbstractRuneStorage:

	// Positions with no entry read back as EmptyRune instead of null.
	contents.defaultReturnValue(EmptyRune)

	override type Concrete = RuneStorage215

	final override lazy given ComponentKey[Concrete] = RuneStorage215.key

	override def readData(c: class_11368): Unit =

		// True is passed as the fallback, so a missing "m" entry still clears existing state
		// before loading.
		if c.method_71433("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()

		c.method_71425("c", -1) match

			// Only a "c" value equal to 215 triggers loading; the fallback -1 or any other value
			// leaves the maps as they are.
			case RuneStorage215.shift =>
				0L.until(RuneStorage215.shift)
					.map { i =>
						val k = c.method_71425(s"k$i", 0L)
						val v = c.method_71424(s"v$i", 0)
						// The id key is picked by the value read for v, not by i, and falls back
						// to the empty rune's id string.
						val p = c.method_71428(s"p$v", emptyRuneKey.toString)
						(i, k, v, p)
					}
					.foreach { (_, k, _, p) =>
						val t = class_2960.method_12829(p)
						// An id that parses to null is skipped, so that position keeps its old
						// rune.
						Option(t).foreach { r =>
							contents(k) = byHavingRegistry.method_63535(r)
						}
					}
			case _ => ()

	override def writeData(c: class_11372): Unit =

		// group positions by rune, leaving out empty runes
		val palette = this.contents
			.groupMap(_._2)(_._1) - EmptyRune

		// i numbers the palette entries and suffixes every key written for one rune.
		var i = 0
		for (k, v) <- palette do
			val ns = registryFor(using byHavingRegistry).method_10221(k)

			c.method_71469(s"215$i", ns.method_12836())
			c.method_71469(s"p$i", ns.method_12832())

			// Each position is unpacked into a pair and unzipped into parallel arrays h$i and d$i,
			// so index j in both comes from the same position.
			val (h, l) = v.map(_.unpackLong).unzip

			c.method_71473(s"h$i", h.toArray)
			c.method_71473(s"d$i", l.toArray)

			// The four heap maps are read at every position of this rune and unzipped into four
			// arrays aligned with h and d.
			val (p1, p2)   = v.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x))).unzip
			val (x0, x1)   = p1.unzip
			val (x2, x3)   = p2.unzip

			// Any null value is written as 0.
			c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x))
			c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x))
			c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x))
			c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x))

			i += 1

private[mica] object RuneStorage215:
	val shift: RuneShift = 215

	/**
	 * Created lazily under mica:runes215, so registration happens on first use of the key.
	 */
	final lazy given key: ComponentKey[RuneStorage215] =
		ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes215"), classOf[RuneStorage215])
