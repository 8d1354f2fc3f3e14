/*
 * Keeps a per-world component that maps packed long keys to Rune values, with four long-to-int
 * side tables, and moves it to and from save views. Reading may clear every table first, then
 * rebuilds contents from indexed key and palette entries only when the stored count matches.
 * Writing groups keys by rune, skips EmptyRune, and writes each rune's id, split keys and
 * side-table values as parallel arrays for each palette index.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.storage.{ReadView, WriteView}

import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import net.minecraft.class_2960
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage261
	( world: World
	, contents: Long2ObjectMap[Rune] = Duck.mkMap ()
	, heap0: Long2IntMap = new Long2IntOpenHashMap ()
	, heap1: Long2IntMap = new Long2IntOpenHashMap ()
	, heap2: Long2IntMap = new Long2IntOpenHashMap ()
	, heap3: Long2IntMap = new Long2IntOpenHashMap ()
) extends AbstractRuneStorage {
	// Absent keys read back as EmptyRune rather than null, which is also the group that writeData
	// drops.
	contents.defaultReturnValue (EmptyRune)
	override type Concrete = RuneStorage261
	override def readData (c : ReadView) : Unit =
		if c.method_71433 ("m", true) then
			contents.clear ()
			heap0.clear ()
			heap1.clear ()
			heap2.clear ()
			heap3.clear ()

		// Any other stored value, including the -1 fallback when the entry is absent, skips
		// loading and leaves the tables as they are.
		c.method_71425 ("c", -1L) match
			case 0x105L =>
				for (_, k, _, p) <- (0x000L until 0x105L).map ((i : Long) =>
						val k = c.method_71425 ("k" + i, 0L)
						val v = c.method_71424 ("v" + i, 0)
						( i
						, k
						, v
						, c.method_71428 ("p" + v, emptyRuneKey.toString)
						)
					)
				do
					// Strings that fail to parse give null, so those keys stay unset.
					Option (class_2960.method_12829 (p)).foreach (r =>
						contents (k) = byHavingRegistry[Rune].method_63535 (r)
					)
			case _ => ()

	override def writeData (c : WriteView) : Unit =
		// Inverts contents into rune to keys, so each distinct rune becomes one palette entry.
		val palette = contents.groupMap (_._2) (_._1) - EmptyRune // omit zero.

		var i = 0
		for ((k, v) <- palette) do
			val ns = registryFor (byHavingRegistry[Rune]).method_10221 (k)
			c.method_71469 (s"261$i", ns.method_12836 ())
			c.method_71469 (s"p$i", ns.method_12832 ())

			// h and d hold the two parts of each key in the same order as v, so index j in every
			// array describes the same key.
			val (h, l) = v.map (x => unpackLong (x)).unzip
			c.method_71473 (s"h$i", h.toArray)
			c.method_71473 (s"d$i", l.toArray)

			val (p1, p2) = v.map (x => ((heap0 (x), heap1 (x)), (heap2 (x), heap3 (x)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			// missing heap entries are written as 0
			c.method_71473 (s"x${i}0", x0.toArray.map (x => if x == null then 0 else (x : Int)))
			c.method_71473 (s"x${i}1", x1.toArray.map (x => if x == null then 0 else (x : Int)))
			c.method_71473 (s"x${i}2", x2.toArray.map (x => if x == null then 0 else (x : Int)))
			c.method_71473 (s"x${i}3", x3.toArray.map (x => if x == null then 0 else (x : Int)))
			i += 1

	final override given ComponentKey[Concrete] = RuneStorage261.key
}
private[mica] object RuneStorage261:
	val shift : RuneShift.RuneShift = 0x105

	/**
	 * Registered under the id mica:runes261.
	 */
	final given key : ComponentKey[RuneStorage261] =
		ComponentRegistry.getOrCreate (class_2960.method_60655 ("mica", "runes261"), classOf[RuneStorage261])
