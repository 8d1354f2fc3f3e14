/*
 * Keeps, per world, a map from long position keys to runes, plus four parallel long-to-int maps.
 * It is attached as a component through a key registered under "mica"/"runes523". readData loads
 * entries only when the view's "c" value equals the companion's shift. writeData saves the runes
 * grouped by rune, giving each distinct rune one numbered index and writing its positions and heap
 * values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.{v3 => cca3}
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage523(
		val world: net.minecraft.world.World,
		val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
		val heap0: Long2IntMap = new Long2IntOpenHashMap(),
		val heap1: Long2IntMap = new Long2IntOpenHashMap(),
		val heap2: Long2IntMap = new Long2IntOpenHashMap(),
		val heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage {
	override type Concrete = RuneStorage523

	// missing positions read back as the empty rune
	contents.defaultReturnValue(EmptyRune)

	override def readData(c: ReadView): Unit = {
		// A true result for "m" empties all five maps first; otherwise loaded entries are laid
		// over the existing ones.
		if (c.method_71433("m", true)) {
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		}
		// Any "c" value other than shift loads nothing.
		c.method_71425("c", -1L) match {
			case RuneStorage523.shift =>
				for {
					i <- 0L until RuneStorage523.shift
					k = c.method_71425("k" + i, 0L)
					v = c.method_71424("v" + i, 0)
					p = c.method_71428("p" + v, emptyRuneKey.toString())
					// Option turns a null parse result into no value, so that index is skipped.
					t <- Option(class_2960.method_12829(p))
				} contents(k) = byHavingRegistry[Rune].method_63535(t)
			case _ => ()
		}
	}

	override def writeData(c: WriteView): Unit = {
		// Groups positions by rune and drops EmptyRune, e.g. A at k1,k2 and B at k3 gives
		// A→[k1,k2], B→[k3]; each distinct rune then takes the next index i in the map's iteration
		// order.
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		for (k, v) <- palette do {
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469("523" + i, ns.method_12836())
			c.method_71469("p" + i, ns.method_12832())
			// Each position is split in two by unpackLong; every array written for index i follows
			// the order of v, so slot j describes the same position in all of them.
			val (h, l) = v.map(x => unpackLong(x)).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)
			val (p1, p2) =
			v
			.map(v =>
					((heap0(v), heap1(v)),
							(heap2(v), heap3(v))))
			.unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			// absent heap entries come back as null and are written as 0
			c.method_71473("x" + i + "" + 0, x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "" + 1, x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "" + 2, x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "" + 3, x3.toArray.map(_.asInstanceOf[Int]))
			i += 1
		}
	}

	final override given ComponentKey[Concrete] = RuneStorage523.key
}
private[mica] object RuneStorage523 {
	/**
	 * Matched against "c" in readData and used there as the number of entries to read.
	 */
	val shift: RuneShift.RuneShift = RuneShift(523)
	final given key: ComponentKey[RuneStorage523] =
		cca3.component.ComponentRegistry.getOrCreate(
				class_2960.method_60655("mica", "runes523"),
				classOf[RuneStorage523])
}
