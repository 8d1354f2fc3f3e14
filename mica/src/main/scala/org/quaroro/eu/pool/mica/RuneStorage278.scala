/*
 * Keeps a world's runes by packed long position, with four per-position integer heaps, and saves
 * and loads them as a component. Loading may clear everything first, and reads entries only when
 * the stored tag equals the companion's shift. Saving groups positions by rune and writes one
 * numbered entry per non-empty rune.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

/**
 * Specialized storage for 278 shift
 */
private [mica] case class RuneStorage278
(world: World, contents: Long2ObjectMap[Rune] = Duck.mkMap(),
 heap0: Long2IntMap = new Long2IntOpenHashMap,
 heap1: Long2IntMap = new Long2IntOpenHashMap,
 heap2: Long2IntMap = new Long2IntOpenHashMap,
 heap3: Long2IntMap = new Long2IntOpenHashMap)
	extends AbstractRuneStorage:

	// Positions with no entry read as EmptyRune, which writeData then filters out.
	contents.defaultReturnValue(EmptyRune)

	override type Concrete = RuneStorage278

	override def readData(c: ReadView): Unit =
		// "m" defaults to true, so data without it replaces the current contents, while false
		// merges new entries into them.
		if c.method_71433("m", true) then
			contents.clear
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		val all = c.method_71425("c", -1L)
		// Entries are read only when "c" equals shift; otherwise nothing is loaded, even though
		// the clearing above has already run.
		all match
			case RuneStorage278.shift =>
				for
					i <- 0L until RuneStorage278.shift
					k = c.method_71425(s"k$i", 0L)
					v = c.method_71424(s"v$i", 0)
					p = c.method_71428(s"p$v", emptyRuneKey.toString)
					// An unparsable id gives null, so Option skips that index rather than storing
					// a rune.
					r <- Option(class_2960.method_12829(p))
				do
					contents(k) = byHavingRegistry[Rune].method_63535(r)
			case _ => ()

	override def writeData(c: WriteView): Unit =
		val palette =
			// Inverts the map so each rune lists all its positions; for example, two cells holding
			// one rune become one entry with two positions.
			contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		// entry i: rune id split into namespace and path, packed positions in h/d, heap values in x
		for (k,v) <- palette do
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469(s"278$i", ns.method_12836())
			c.method_71469(s"p$i", ns.method_12832())
			val (h,l) = v.map(unpackLong(_)).unzip
			c.method_71473(s"h$i", h.toArray)
			c.method_71473(s"d$i", l.toArray)
			// With the default open hash maps, a position absent from a heap is written as 0.
			val (p1, p2) = v.map(x => ((heap0(x),heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0,x1) = p1.unzip
			val (x2,x3) = p2.unzip
			c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
			i += 1
	end writeData

	override given ComponentKey[Concrete] = RuneStorage278.key

end RuneStorage278

private [mica] object RuneStorage278:

	// Used both as the tag readData matches and as its loop bound.
	val shift: RuneShift.RuneShift = RuneShift(278)

	given key: ComponentKey[RuneStorage278] =
		ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes278"),
			classOf[RuneStorage278])

end RuneStorage278
