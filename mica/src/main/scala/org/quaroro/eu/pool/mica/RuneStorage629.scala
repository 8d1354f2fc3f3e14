/*
 * Holds a world's runes in a long-keyed map, together with four long-to-int tables, and saves and
 * loads them. Reading may first clear every table, then accepts data only when its "c" entry
 * equals this storage's shift, 629. Writing groups keys by rune into a palette and emits each
 * entry's identifier parts, split keys and table values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft as mc
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World

import RuneShift.*

/** World component that stores all runes in the world
  */
private[mica] case class RuneStorage629(
		world: World,
		contents: Long2ObjectMap[Rune] = Duck.mkMap(),
		heap0: Long2IntMap = new Long2IntOpenHashMap,
		heap1: Long2IntMap = new Long2IntOpenHashMap,
		heap2: Long2IntMap = new Long2IntOpenHashMap,
		heap3: Long2IntMap = new Long2IntOpenHashMap,
	) extends AbstractRuneStorage:
	override type Concrete = RuneStorage629

	/** The component's key
	  */
	final override given ComponentKey[Concrete] = RuneStorage629.key

	{
		// Absent keys then read as EmptyRune instead of null, so writing can treat EmptyRune as
		// filler and leave it out.
		contents.defaultReturnValue(EmptyRune)
	}

	override def readData(c: ReadView): Unit =
		// Clearing happens unless "m" reads false, in which case incoming entries merge into what
		// is already held.
		if c.method_71433("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()

		val version = c.method_71425("c", -1L)
		version match
			// Any other value, including the -1 fallback for a missing "c", leaves the tables
			// unchanged.
			case RuneStorage629.shift =>
				for
					i <- 0L until RuneStorage629.shift
					k     = c.method_71425(s"k${i}", 0L)
					v     = c.method_71424(s"v${i}", 0)
					// The identifier is looked up by the stored value v rather than by i, so
					// several keys can share one palette string.
					p     = c.method_71428(s"p${v}", emptyRuneKey.toString)
				do
					val t = mc.util.Identifier.method_12829(p)
					// Option skips a key whose parse gives null instead of storing a missing rune.
					Option(t)
						.foreach(r =>
							contents.update(k, byHavingRegistry[Rune].method_63535(r))
						)
			case _ => ()

	override def writeData(c: WriteView): Unit =
		val palette = contents
			.groupMap(_._2)(_._1)
			.-(EmptyRune)
		// Running index of the palette entry being written
		var i = 0
		for
			(k, v) <- palette
		do
			val ns = byHavingRegistry[Rune].registryFor.method_10221(k)
			c.method_71469("629" + i, ns.method_12836())
			c.method_71469("p" + i, ns.method_12832())
			val (h, l) = v.map(unpackLong(_)).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)
			val (p1, p2) =
				// The heap values are gathered in the same key order as h and d, so index j of
				// every array describes one key.
				v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
			i += 1

private[mica] object RuneStorage629:
	/** Shift number for this particular storage
	  */
	val shift: RuneShift = 629

	given key: ComponentKey[RuneStorage629] = ComponentRegistry
		.getOrCreate(Identifier.method_60655("mica", "runes629"), classOf[RuneStorage629])
