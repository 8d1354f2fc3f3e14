/*
 * Keeps per-world state that maps packed position keys to runes, with four int maps keyed by the
 * same positions, and moves it to and from saved views. readData may clear everything first, then
 * fills runes only when the stored "c" value equals the shift constant. writeData writes one
 * indexed group of entries for each distinct non-empty rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage180(
	world: World,
	contents: Long2ObjectMap[Rune] = Duck.mkMap(),

	heap0: Long2IntMap = new Long2IntOpenHashMap,
	heap1: Long2IntMap = new Long2IntOpenHashMap,
	heap2: Long2IntMap = new Long2IntOpenHashMap,
	heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
	import RuneStorage180.*

	override type Concrete = RuneStorage180

	// Absent positions read as EmptyRune rather than null.
	contents.defaultReturnValue(EmptyRune)

	override def readData(c: ReadView): Unit =

		// A missing "m" flag counts as true, so a load replaces all state unless the view says
		// otherwise.
		if c.method_71433("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()

		c.method_71425("c", -1) match
			case RuneStorage180.shift => for {
				i <- 0L until RuneStorage180.shift
				k = c.method_71425("k" + i, 0)
				v = c.method_71424("v" + i, 0)
				p = c.method_71428("p" + v, emptyRuneKey.toString)
				// Option drops a null parse result, so an unparseable id leaves that position
				// unset.
				t <- Option(net.minecraft.class_2960.method_12829(p))
			} do contents(k) = byHavingRegistry[Rune].method_63535(t)
			case _ => ()

	override def writeData(c: WriteView): Unit =

		// positions grouped by the rune placed there, empty runes left out
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune

		var i = 0
		for (k, v) <- palette do
			val ns = registryFor[Rune].method_10221(k)

			c.method_71469("180" + i, ns.method_12836())
			c.method_71469("p" + i, ns.method_12832())

			// Each position is split into two halves; for rune index 1 they go to "h1" and "d1".
			val (h, l) = v.map(unpackLong).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)

			val (p1, p2) = v.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip

			// String concatenation gives keys "x10" to "x13" for index 1.
			c.method_71473("x" + i + 0, x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + 1, x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + 2, x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + 3, x3.toArray.map(_.asInstanceOf[Int]))

			i = i + 1

	final override given ComponentKey[Concrete] = RuneStorage180.key

private[mica] object RuneStorage180:
	val shift: RuneShift.RuneShift = RuneShift(180)

	final given key: ComponentKey[RuneStorage180] = ComponentRegistry.getOrCreate(net.minecraft.class_2960.method_60655("mica", "runes180"), classOf[RuneStorage180])
