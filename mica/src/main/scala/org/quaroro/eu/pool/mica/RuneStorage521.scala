/*
 * Keeps a rune for each long position, plus four long-to-int tables, and saves and loads them
 * through storage views. readData clears all five maps unless "m" is false, then fills positions
 * only when "c" holds 521. writeData groups positions by rune, skips the empty rune, and writes
 * one numbered set of keys for each rune.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift

import net.minecraft.world.World
import net.minecraft.util.Identifier

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.util.chaining.given

import scala.jdk.CollectionConverters.given
import scala.collection.convert.ImplicitConversions.given

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView

private[mica] case class RuneStorage521(
	val world: World,
	val contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
	val heap0: Long2IntMap = Long2IntOpenHashMap(),
	val heap1: Long2IntMap = Long2IntOpenHashMap(),
	val heap2: Long2IntMap = Long2IntOpenHashMap(),
	val heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage {
	// positions without an entry read as the empty rune
	contents.defaultReturnValue(EmptyRune)

	override def readData(c: ReadView): Unit = {
		// Because "m" defaults to true, a view without it replaces the current state, while false
		// merges loaded entries into the existing ones.
		if (c.getBoolean("m", true)) {
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		}
		(c.getLong("c", -1): @unchecked)
		match
			// Only the value 521 under "c" is handled; any other value, including the -1 default,
			// makes this match read nothing.
			case RuneStorage521.shift =>
				// Each of the 521 slots reads a position from k{i} and a palette index from v{i}.
				// The path p{v} falls back to the empty rune's key, and a slot whose identifier
				// fails to parse is skipped.
				for {
					i <- 0L until RuneStorage521.shift
					k  = c.getLong(s"k$i", 0)
					v  = c.getInt(s"v$i", 0)
					p  = c.getString(s"p$v", emptyRuneKey.toString())
					r <- Option(Identifier.tryParse(p))
				} do contents(k) = byHavingRegistry[Rune].get(r)
			case _ => ()
	}
	override def writeData(c: WriteView): Unit = {
		// For example, {1→A, 2→A, 3→B} becomes A→[1,2] and B→[3]. Removing the empty rune keeps
		// unset positions out of the output.
		val palette = contents
			.groupMap(_._2)(_._1)
			.-(EmptyRune)
		var i = 0
		for ((k, v) <- palette) {
			val ns = byHavingRegistry.registryFor.getId(k)
			c.putString(s"521$i", ns.getNamespace())
			c.putString(s"p$i", ns.getPath())
			// The arrays h{i} and d{i} share indices, so each position's two unpacked ints stay
			// aligned.
			val (h, l) = v
				.map(x => unpackLong(x))
				.unzip
			c.putIntArray(s"h$i", h.toArray)
			c.putIntArray(s"d$i", l.toArray)
			val (p1, p2) = v
				.map(x => ((
					heap0(x),
					heap1(x),
				), (
					heap2(x),
					heap3(x)
				)))
				.unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			c.putIntArray(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
			c.putIntArray(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
			c.putIntArray(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
			c.putIntArray(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
			i += 1
		}
	}
	override type Concrete = RuneStorage521
	final override given ComponentKey[Concrete] = RuneStorage521.key
}

private[mica] object RuneStorage521 {
	val shift: RuneShift = 521
	given key: ComponentKey[RuneStorage521] =
		ComponentRegistry.getOrCreate(
			Identifier.of("mica", "runes521"),
			classOf[RuneStorage521]
		)
}
