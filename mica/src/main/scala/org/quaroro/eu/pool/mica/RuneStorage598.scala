/*
 * Keeps a map from long positions to Rune values, plus four position-to-int maps, as a component
 * registered under "mica"/"runes598". readData clears all five maps when the "m" flag reads true
 * (true by default), then fills contents only if "c" equals shift (598). writeData groups
 * positions by rune, drops EmptyRune, and writes one numbered group of keys per rune: its
 * namespace and path, the positions split by unpackLong, and the four heap values at each
 * position.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView

import it.unimi.dsi.fastutil.longs.*

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

private[mica] object RuneStorage598:
	val shift: RuneShift = 598
	lazy given key: ComponentKey[RuneStorage598] =
		ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes598"), classOf[RuneStorage598])

private[mica] case class RuneStorage598(world: net.minecraft.world.World, contents: Long2ObjectMap[Rune] = Duck.mkMap(),
	heap0: Long2IntMap = new Long2IntOpenHashMap(), heap1: Long2IntMap = new Long2IntOpenHashMap(),
	heap2: Long2IntMap = new Long2IntOpenHashMap(), heap3: Long2IntMap = new Long2IntOpenHashMap())
	extends AbstractRuneStorage:

	// Positions with no entry read as EmptyRune, which writeData's palette then drops.
	contents.defaultReturnValue(EmptyRune)

	override given ComponentKey[Concrete] = RuneStorage598.key

	override type Concrete = RuneStorage598

	override def readData(c: ReadView): Unit =
		if c.method_71433("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		// Any other value, including the -1 default, loads nothing and leaves the maps cleared, or
		// untouched when "m" read false.
		c.method_71425("c", -1) match
			case RuneStorage598.shift =>
				for
					i <- 0L until RuneStorage598.shift
					k = c.method_71425("k" + i, 0)
					v = c.method_71424("v" + i, 0)
					p = c.method_71428("p" + v, emptyRuneKey.toString)
				do
					val t = class_2960.method_12829(p)
					// Option skips an entry whose "p" string gives null instead of a registry id.
					Option(t).foreach(r => contents(k) = registryFor[Rune].method_63535(r))
			case _ => ()

	override def writeData(c: WriteView): Unit =
		// positions grouped by rune, without the empty rune
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		// All keys of one rune share the suffix i; for example, the second group writes "p1",
		// "h1", "d1" and "x10" to "x13".
		var i = 0
		for ((k, v) <- palette)
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469("598" + i, ns.method_12836())
			c.method_71469("p" + i, ns.method_12832())
			locally:
				val (h,l) = v.map(unpackLong).unzip
				c.method_71473("h" + i, h.toArray)
				c.method_71473("d" + i, l.toArray)
			locally:
				val (p1,p2) = v.map(x => ((heap0(x),heap1(x)),(heap2(x),heap3(x)))).unzip
				val (x0,x1) = p1.unzip
				val (x2,x3) = p2.unzip
				// A null heap value is written as 0.
				c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x))
				c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x))
				c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x))
				c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x))
			i += 1
