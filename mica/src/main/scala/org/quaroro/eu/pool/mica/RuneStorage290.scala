/*
 * Keeps a rune for each long key, plus four long-to-int tables, and moves them to and from a saved
 * view. readData may first clear everything, then reads entries only when the stored "c" value
 * equals shift. writeData groups keys by rune, leaving out EmptyRune, and writes one numbered set
 * of arrays per rune. The companion object supplies shift and the component key that the class
 * exposes as a given.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift
import Duck.*

import scala.language.implicitConversions

import scala.collection.convert.ImplicitConversions.`map AsScala`

import net.minecraft.world.World
import net.minecraft.storage.{WriteView, ReadView}

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil
import fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}

private[mica] case class RuneStorage290 (
		override val world: World,
		override val contents: Long2ObjectMap[Rune] = mkMap(),
		override val heap0: Long2IntMap = new Long2IntOpenHashMap,
		override val heap1: Long2IntMap = new Long2IntOpenHashMap,
		override val heap2: Long2IntMap = new Long2IntOpenHashMap,
		override val heap3: Long2IntMap = new Long2IntOpenHashMap,
	) extends AbstractRuneStorage:
	import RuneStorage290.shift
	// Lookups of absent keys in contents return EmptyRune instead of null.
	contents.defaultReturnValue(EmptyRune)

	override type Concrete = RuneStorage290

	override given ComponentKey[Concrete] = RuneStorage290.key

	override def readData(c: ReadView): Unit =
		// The flag defaults to true, so a view without "m" starts from empty maps.
		if c.method_71433("m", true) then
			contents.clear()
			Seq(heap0, heap1, heap2, heap3).foreach(_.clear)

		(c.method_71425("c", -1): @unchecked) match
		// Any other value, including the default -1, leaves the maps as they are.
		case (x @ `shift`) =>
			(for
				i <- (0L until x)
				k  =          c.method_71425(f"k$i" , 0L)
				v  =          c.method_71424(f"v$i" , 0 )
				p  =          c.method_71428(f"p$v" , emptyRuneKey.toString)
			yield
				(i, k, v, p))
			. foreach: (i, k, v, p) =>
				for
					// Ids that do not parse are skipped, which leaves that key unset.
					t <- Option(net.minecraft.class_2960.method_12829(p))
				do contents(k) = byHavingRegistry[Rune].method_63535(t)
		case _ => ()

	override def writeData(c: WriteView): Unit =
		// Maps each non-empty rune to all the keys that hold it, for example {A -> [5, 9]}.
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		for ((k, v), i) <- palette.zipWithIndex do
			val ns = registryFor(using byHavingRegistry[Rune]).method_10221(k)
			// With shift 290, the rune at index 3 writes its namespace under "2903".
			c.method_71469(f"$shift$i", ns.method_12836)
			c.method_71469(f"p$i", ns.method_12832)
			// Each key is split by unpackLong, giving two parallel arrays for the same rune.
			val (h, l) = v.map(unpackLong).unzip
			c.method_71473(f"h$i", h.toArray)
			c.method_71473(f"d$i", l.toArray)
			val (p1, p2) = (
				for x <- v yield
					(
						(heap0(x), heap1(x)),
						(heap2(x), heap3(x)),
					)
				).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			// missing entries come back as null and are stored as 0
			c.method_71473(f"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(f"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(f"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(f"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))


private[mica] object RuneStorage290:
	val shift: RuneShift = 290
	given key: ComponentKey[RuneStorage290] = ComponentRegistry getOrCreate (net.minecraft.class_2960 method_60655 ("mica", "runes290"), classOf)
