/*
 * Keeps a per-world map from long keys to Rune values, plus four long-to-int maps, and saves and
 * loads them through read and write views as a component under a fixed key. Writing groups the
 * keys by rune into a palette, with one indexed set of entries per distinct non-empty rune: its
 * namespace and path, the split key halves, and the four map values in matching order. Reading may
 * first clear all five maps, then fills contents only when the stored "c" value matches the shift
 * constant.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import net.minecraft.storage.*
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private [mica] case class RuneStorage722(
	override val world: World,
	override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
	override val heap0: Long2IntMap = new Long2IntOpenHashMap,
	override val heap1: Long2IntMap = new Long2IntOpenHashMap,
	override val heap2: Long2IntMap = new Long2IntOpenHashMap,
	override val heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
	import RuneStorage722.*
	override type Concrete = RuneStorage722
	import AbstractRuneStorage.*

	// Looking up an absent key returns EmptyRune instead of null.
	contents.defaultReturnValue(EmptyRune)

	override def readData(c: ReadView): Unit =
		// The "m" flag defaults to true, so a view without it clears every map first; with false,
		// loaded entries merge into the existing state.
		if c.method_71433("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		end if
		// Any other "c" value, including the -1 default when the field is absent, loads nothing.
		c.method_71425("c", -1) match
		case RuneStorage722.shift =>
			for
				i <- 0L until RuneStorage722.shift
				k = c.method_71425("k" + i, 0L)
				v = c.method_71424("v" + i, 0)
				// The name is looked up by the stored index v, not by i; a missing name falls back
				// to the empty rune key's string.
				p = c.method_71428("p" + v, emptyRuneKey.toString())
			do
				val t = Identifier.method_12829(p)
				// When method_12829 yields null, Option drops it and the key is left unchanged.
				Option(t).foreach(r => contents.update(k, byHavingRegistry[Rune].method_63535(r)))
		case _ => ()
	end readData

	override def writeData(c: WriteView): Unit =
		// For example, {1->A, 2->A, 3->B} gives A->[1,2] and B->[3]; EmptyRune is dropped, so
		// empty slots are never written.
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		for (k, v) <- palette do
			val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
			c.method_71469("722" + i, ns.method_12836())
			c.method_71469("p" + i, ns.method_12832())
			// Each key is split by unpackLong into two halves, written as parallel arrays "h" and
			// "d" at the same position.
			val (h, l) = v.map(x => unpackLong(x)).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)
			// The map values are gathered in the same key order, so position j in each "x" array
			// belongs to the j-th key in "h" and "d".
			val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			// missing entries come back as null and are written as 0
			c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
			i += 1
		end for
	end writeData

	override given ComponentKey[Concrete] = RuneStorage722.key
end RuneStorage722

private [mica] object RuneStorage722:
	val shift: RuneShift.RuneShift = RuneShift(722)

	given key: ComponentKey[RuneStorage722] =
		// getOrCreate returns the component key for the id mica:runes722, and the class's given
		// reuses it.
		ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes722"), classOf[RuneStorage722])
end RuneStorage722
