/*
 * Keeps a per-world map from packed long keys to Rune values, plus four parallel long-to-int maps,
 * as a component registered under the id mica:runes562. readData may wipe every map first. Then,
 * only when the stored "c" value matches shift, it reloads runes from indexed "k"/"v" entries
 * whose "p" id strings are resolved through the Rune registry. writeData groups keys by rune,
 * skips EmptyRune, and writes each rune's id parts, split keys and four map values as arrays.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2385
import net.minecraft.class_2960
import net.minecraft.class_1937
import org.ladysnake.cca.api.v3.component.ComponentKey

private[mica] case class RuneStorage562(world: class_1937, contents: Long2ObjectMap[Rune] = Duck.mkMap(),
	heap0: Long2IntMap = new Long2IntOpenHashMap(), heap1: Long2IntMap = new Long2IntOpenHashMap(), heap2: Long2IntMap = new Long2IntOpenHashMap(), heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage:
		// Lookups of absent keys return EmptyRune instead of null, which is why writeData drops
		// that group.
		contents.defaultReturnValue(EmptyRune)

		override type Concrete = RuneStorage562
		override def readData(c: class_11368) : Unit =
			// A missing "m" flag counts as true, so data without it replaces the current state
			// rather than merging into it.
			if c.method_71433("m", /*default=*/true) then
				// clear
				contents.clear()
				heap0.clear()
				heap1.clear()
				heap2.clear()
				heap3.clear()
			// A missing "c" reads as -1, and any value other than shift skips decoding, leaving
			// the maps as they are after the optional clear.
			c.method_71425("c", /*default*/ -1L) match
				case RuneStorage562.shift =>
					// decode
					(0L until RuneStorage562.shift).map(i => {
						val k = c.method_71425("k" + i, /*default*/ 0L)
						val v = c.method_71424("v" + i, /*default*/ 0)
						// The id string is looked up by v, not i, so entries sharing a v resolve
						// to the same rune.
						val p = c.method_71428("p" + v, /*default*/ emptyRuneKey.toString())
						(i, k, v, p)
					}).foreach { case (_, k, _, p) =>
						// the parsed id may be null
						val t = class_2960.method_12829(p)
						// Ids that fail to parse yield null and are skipped; only contents is
						// filled here.
						Option(t).foreach(r => contents(k) = summon[class_2385[Rune]].method_63535(r))
					}
				case _ => ()

		override def writeData(c: class_11372): Unit =
			// Inverts contents into rune to keys, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2],
			// B->[3]}; i then numbers those groups in iteration order.
			val palette = contents.groupMap(_._2)(_._1) - EmptyRune
			var i = 0
			for (k, v) <- palette do
				val ns = registryFor[Rune].method_10221(k)
				c.method_71469("562" + i, ns.method_12836())
				c.method_71469("p" + i, ns.method_12832())
				val (h, l) = v.map(x => unpackLong(x)).unzip
				c.method_71473("h" + i, h.toArray)
				c.method_71473("d" + i, l.toArray)
				val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
				val (x0, x1) = p1.unzip
				val (x2, x3) = p2.unzip
				c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
				c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
				c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
				c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

				i = i + 1

		override given ComponentKey[Concrete] = RuneStorage562.key
end RuneStorage562

private[mica] object RuneStorage562:
	val shift: RuneShift.RuneShift = RuneShift(562)

	/**
	 * getOrCreate returns the key for this id, registering it on the first call.
	 */
	given key: ComponentKey[RuneStorage562] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes562"), classOf[RuneStorage562])
end RuneStorage562
