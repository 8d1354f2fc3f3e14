/*
 * Keeps a per-world map from packed long positions to runes, plus four int tables on the same
 * keys, as a component registered under a fixed id. readData may clear every map, then loads runes
 * only when the stored "c" tag matches shift. writeData writes one palette entry per distinct
 * non-empty rune, with its positions and their table values.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960

import scala.collection.convert.ImplicitConversions.*

import RuneShift.*

private[mica] object RuneStorage430 {
	import Rune.given

	/**
	 * Used both as the expected "c" tag value and as the number of indexed entries readData reads.
	 */
	val shift: RuneShift = 430

	//noinspection DuplicatedCode CopyPasteAsJavaInspection
	lazy given key: ComponentKey[RuneStorage430] = ComponentRegistry getOrCreate(
		class_2960 method_60655("mica", "runes430"),
		classOf[RuneStorage430]
	)
}

private[mica] case class RuneStorage430(
	world: class_1937,
	contents: Long2ObjectMap[Rune] = Duck.mkMap(),
	heap0: Long2IntMap = Long2IntOpenHashMap(),
	heap1: Long2IntMap = Long2IntOpenHashMap(),
	heap2: Long2IntMap = Long2IntOpenHashMap(),
	heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {

	import RuneStorage430.given

	// missing positions read as the empty rune
	contents.defaultReturnValue(EmptyRune)

	override type Concrete = RuneStorage430

	override def readData(c: class_11368): Unit = {
		// "m" defaults to true, so when the flag is absent all five maps are emptied; false loads
		// into the existing contents.
		if (c method_71433("m", true)) {
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		}
		(c method_71425("c", -1L)) match {
			// Any other value, including the default -1, loads nothing.
			case RuneStorage430.shift =>
				for {
					i <- 0L until RuneStorage430.shift
					k = c method_71425(s"k$i", 0)
					v = c method_71424(s"v$i", 0)
					// v picks the palette key; a missing one falls back to the empty rune's id.
					p = c method_71428(s"p$v", emptyRuneKey.toString)
				} {
					val t = class_2960 method_12829 p
					// method_12829 gives null for an unparsable id, so Option skips that entry.
					Option(t) foreach (r => contents.update(k, summon[class_2385[Rune]] method_63535 r))
				}
			case _ => ()
		}
	}

	override def writeData(c: class_11372): Unit = {
		// E.g. positions p1 and p2 holding A and p3 holding B give {A -> [p1, p2], B -> [p3]};
		// empty runes are dropped because missing positions already read as empty.
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		for ((k, v) <- palette) {
			val s = registryFor[Rune] method_10221 k
			c method_71469(s"430$i", s.method_12836)
			c method_71469(s"p$i", s.method_12832)
			// h and d stay index-aligned with v, one pair per position.
			val (h, l) = v.map(unpackLong).unzip
			c.method_71473(s"h$i", h.toArray)
			c.method_71473(s"d$i", l.toArray)
			// A position absent from a table writes that map's default return value.
			val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
			i += 1
		}
	}

	override given ComponentKey[Concrete] = RuneStorage430.key
}
