/*
 * Holds a world's runes keyed by long positions, with four long-to-int side tables, and moves them
 * through a read view and a write view. readData may first clear all five maps, depending on the
 * "m" entry, and then loads entries only when "c" equals the shift of 744. writeData groups
 * positions by rune and writes each group under its own index.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift
import Duck.mkMap

import net.minecraft.world.World
import net.minecraft.util.{ Identifier => Id }
import net.minecraft.storage.{ReadView, WriteView}

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry.getOrCreate

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap}
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap as HashIntMap

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage744:
	val shift:RuneShift = 744

	/**
	 * A given, so the class's own given key can reuse this one instance.
	 */
	given key: ComponentKey[RuneStorage744] = getOrCreate(Id.method_60655("mica", "runes744"), classOf[RuneStorage744])
end RuneStorage744

private[mica] case class RuneStorage744(
	world:World, contents:Long2ObjectMap[Rune] = mkMap[Rune](),
	heap0:Long2IntMap = HashIntMap(), heap1:Long2IntMap = HashIntMap(), heap2:Long2IntMap = HashIntMap(), heap3:Long2IntMap = HashIntMap()
) extends AbstractRuneStorage:
	override type Concrete = RuneStorage744

	override given ComponentKey[Concrete] = RuneStorage744.key

	// Lookups of an absent position yield EmptyRune instead of null.
	contents.defaultReturnValue(EmptyRune)

	override def readData(c:ReadView):Unit =
		if (c.method_71433("m", true)) { contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear(); }

		// only the 744-entry layout is accepted; anything else is ignored
		c.method_71425("c", -1) match
		case RuneStorage744.shift =>
			def readEntry(i:Long) =
				val k = c.method_71425(s"k$i", 0)
				val v = c.method_71424(s"v$i", 0)
				val p = c.method_71428(s"p$v", emptyRuneKey.toString)
				(i, k, v, p)

			// Reads indices 0 to 743; Option skips any entry whose method_12829 result is null.
			for (i, k, v, p) <- (0L until RuneStorage744.shift).map(readEntry) do
				Option(Id.method_12829(p)).foreach:r =>
					contents.update(k, byHavingRegistry[Rune].method_63535(r))
		case _ => ()

	override def writeData(c:WriteView):Unit =
		// positions grouped by rune, empty runes left out
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		// Group index, counting 0 to n-1 in the palette's iteration order.
		var i = 0
		for (k, v) <- palette do
			val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)

			c.method_71469(s"744$i", ns.method_12836())
			c.method_71469(s"p$i", ns.method_12832())

			// unpackLong splits each position into two parts, written as parallel arrays.
			val (h, l) = v.map(unpackLong(_)).unzip
			c.method_71473(s"h$i", h.toArray)
			c.method_71473(s"d$i", l.toArray)

			// Takes each position's four heap values, so the x arrays line up with h and d.
			val (p1, p2) = (for x <- v yield ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x00, x01) = p1.unzip
			val (x10, x11) = p2.unzip
			c.method_71473(s"x${i}0", x00.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}1", x01.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}2", x10.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}3", x11.toArray.map(_.asInstanceOf[Int]))
			i += 1
		end for
	end writeData
end RuneStorage744
