/*
 * Keeps a per-world map from packed long positions to runes, plus four parallel int maps keyed by
 * the same positions, and moves them to and from key-value storage. writeData groups positions by
 * rune and writes one numbered set of arrays per rune. readData loads entries only when the stored
 * "c" value equals the companion's shift.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2385
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*
import net.minecraft.class_1937

private[mica] case class RuneStorage104(
	override val world:       class_1937,
	override val contents:    Long2ObjectMap[Rune            ] = Duck.mkMap(),
	override val heap0:       Long2IntMap                     = Long2IntOpenHashMap(),
	override val heap1:       Long2IntMap                     = Long2IntOpenHashMap(),
	override val heap2:       Long2IntMap                     = Long2IntOpenHashMap(),
	override val heap3:       Long2IntMap                     = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

	// Lookups of absent positions return EmptyRune instead of null.
	contents.defaultReturnValue(EmptyRune)

	override type Concrete = RuneStorage104

	override def readData   (c: class_11368): Unit =
		// "m" requests a full reset before loading
		if c.method_71433("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		// A missing "c" yields -1, so nothing is loaded.
		c.method_71425("c", -1L) match
			// This is an equality test against the companion value, not a new binding.
			case RuneStorage104.shift =>
				(0L until RuneStorage104.shift).map { i =>
					val k = c.method_71425("k" + i, 0L)
					val v = c.method_71424("v" + i, 0)
					val p = c.method_71428("p" + v, emptyRuneKey.toString)
					(i, k, v, p)
				}.foreach { case (_, k, _, p) =>
					// Option drops any entry whose id string parses to null.
					Option(class_2960.method_12829(p)).foreach { r =>
						contents(k) = summon[class_2385[Rune]].method_63535(r)
					}
				}
			case _ => ()

	override def writeData  (c: class_11372): Unit =
		// positions grouped by rune, without the empty rune
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		// Every key written for one rune carries the same suffix i, so the arrays for a group line
		// up.
		var i = 0
		palette.foreach { case (k, v) =>
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469("104" + i, ns.method_12836())
			c.method_71469("p" + i, ns.method_12832())
			// Each position splits into two parts, stored as parallel "h" and "d" arrays in the
			// same order as v.
			val (h, l) = v.map(x => unpackLong(x)).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)
			// The heap values follow v's order, so index j in each "x" array belongs to position
			// j.
			val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			// missing heap values are written as 0
			c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x))
			c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x))
			c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x))
			c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x))
			i += 1
		}

	final override given ComponentKey[Concrete] = RuneStorage104.key

private[mica] object RuneStorage104:
	val shift: RuneShift.RuneShift = RuneShift(104)
	/**
	 * Every instance shares this component key under "mica:runes104".
	 */
	final given key: ComponentKey[RuneStorage104] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes104"), classOf[RuneStorage104])
