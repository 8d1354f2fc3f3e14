/*
 * Holds a per-world rune map keyed by packed long positions, plus four parallel integer maps keyed
 * the same way, and saves and loads them as a component. writeData groups positions by rune and
 * writes, per rune index, its identifier parts, the unpacked positions and the four heap values.
 * readData can clear all five maps first, then loads rune entries only when the stored count
 * matches the shift constant.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil
import fastutil.longs.*

import Rune.given

import RuneShift.RuneShift

/* Rune storage: runes keyed by packed position, plus four integer heaps keyed the same way.
 * Missing positions read as EmptyRune.
 */
private[mica] case class RuneStorage391(
	world: World,
	contents: Long2ObjectMap[Rune] = Duck.mkMap(),
	heap0: Long2IntMap = new Long2IntOpenHashMap(),
	heap1: Long2IntMap = new Long2IntOpenHashMap(),
	heap2: Long2IntMap = new Long2IntOpenHashMap(),
	heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
	contents.defaultReturnValue(EmptyRune)
	override type Concrete = RuneStorage391

	override def readData(c: ReadView): Unit = {
		// When this read returns true, all five maps are emptied first, so the load replaces the
		// current state instead of merging into it.
		if (c.method_71433("m", true)) {
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		}
		// Only a stored count equal to shift (391) loads anything: it reads entries 0 to 390. Any
		// other value, including the -1 default, leaves the maps as they are.
		c.method_71425("c", -1L) match {
			case RuneStorage391.shift =>
				(0L until RuneStorage391.shift).map { (i: Long) =>
					val k = c.method_71425("k" + i.toString(), 0L)
					val v = c.method_71424("v" + i.toString(), 0)
					// The identifier string is looked up by the stored value v, not by the entry
					// index i.
					val p = c.method_71428("p" + v.toString(), emptyRuneKey.toString())
					(i, k, v, p)
				}.foreach { case (i, k, v, p) =>
					val t = Identifier.method_12829(p)
					// Entries whose identifier parse yields null are skipped.
					Option(t).foreach { r =>
						contents.update(k, byHavingRegistry[Rune].method_63535(r))
					}
				}
			case _ => ()
		}
	}

	override def writeData(c: WriteView): Unit = {
		// Positions grouped by rune; empty runes are not written.
		var palette = contents.groupMap(_._2)(_._1) - EmptyRune
		// Each distinct rune gets the next index, which suffixes all of its keys.
		var i = 0
		palette.foreach({
			case (k, v) => {
				val ns = byHavingRegistry[Rune].registryFor.method_10221(k)
				c.method_71469("391" + i.toString(), ns.method_12836())
				c.method_71469("p" + i.toString(), ns.method_12832())
				// Each position is split by unpackLong into a pair, written as two parallel
				// arrays.
				val (h, l) = v.map(unpackLong).unzip
				c.method_71473("h" + i.toString(), h.toArray)
				c.method_71473("d" + i.toString(), l.toArray)
				// The four heap arrays line up index by index with the h and d arrays for the same
				// rune.
				val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
				val (x0, x1) = p1.unzip
				val (x2, x3) = p2.unzip
				// A null heap value is written as 0.
				c.method_71473("x" + i.toString() + "0", x0.toArray.map(x => if (x == null) 0 else x.intValue()))
				c.method_71473("x" + i.toString() + "1", x1.toArray.map(x => if (x == null) 0 else x.intValue()))
				c.method_71473("x" + i.toString() + "2", x2.toArray.map(x => if (x == null) 0 else x.intValue()))
				c.method_71473("x" + i.toString() + "3", x3.toArray.map(x => if (x == null) 0 else x.intValue()))
				i = i + 1
			}
		})
	}

	final override given ComponentKey[Concrete] = RuneStorage391.key
}

private[mica] object RuneStorage391 {
	val shift: RuneShift = 391

	final given key: ComponentKey[RuneStorage391] =
		// getOrCreate returns the key registered under mica:runes391, creating it on first use.
		ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes391"), classOf[RuneStorage391])
}
