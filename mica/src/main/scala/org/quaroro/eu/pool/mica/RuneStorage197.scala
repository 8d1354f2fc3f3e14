/*
 * Keeps a per-world map from packed long positions to runes, plus four long-to-int side tables,
 * and registers it as a component keyed by "mica"/"runes197". readData can clear all five maps,
 * then loads entries only when the stored "c" value equals shift. writeData groups the positions
 * by rune and writes each group as namespace, path, split position halves and side-table values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions._
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView

import RuneShift._

private[mica] object RuneStorage197:
	val shift: RuneShift.RuneShift = 197
	
	given key: ComponentKey[RuneStorage197] = ComponentRegistry.getOrCreate(class_2960.method_60655 ("mica", "runes197"), classOf[RuneStorage197])

private[mica] case class RuneStorage197(val world: World,
 val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
 val heap0: Long2IntMap = new Long2IntOpenHashMap(),
 val heap1: Long2IntMap = new Long2IntOpenHashMap(),
 val heap2: Long2IntMap = new Long2IntOpenHashMap(),
 val heap3: Long2IntMap = new Long2IntOpenHashMap())
extends AbstractRuneStorage:
	override type Concrete = RuneStorage197
	
	final override given ComponentKey[Concrete] = RuneStorage197.key
	
	// Lookups of absent positions yield EmptyRune instead of null.
	contents.defaultReturnValue(EmptyRune)
	
	override def readData(c: ReadView): Unit =
		// The flag defaults to true when absent, so a read normally replaces every map rather than
		// merging into it.
		if c.method_71433("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		
		// Any other value, including the default -1, leaves the maps untouched.
		c.method_71425("c", -1) match
			case RuneStorage197.shift =>
				for
					i <- 0L until RuneStorage197.shift
					k = c.method_71425("k" + i, 0L)
					v = c.method_71424("v" + i, 0)
					p = c.method_71428("p" + v, emptyRuneKey.toString)
					// Identifiers that parse to null are skipped.
					r <- Option(class_2960.method_12829(p))
				do contents(k) = byHavingRegistry[Rune].method_63535(r)
			case _ => ()
	
	override def writeData(c: WriteView): Unit =
		// positions grouped by the rune stored there, empty runes left out
		val palette: Map[Rune, Iterable[java.lang.Long]] = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		for (k, v) <- palette do
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469("197" + i, ns.method_12836)
			c.method_71469("p" + i, ns.method_12832)
			// Entry j of the "h" and "d" arrays comes from the same position.
			val (h, l) = v.map(unpackLong).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)
			// Positions missing from a side table get that map's default return value.
			val (p1, p2) = (for x <- v yield ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			c.method_71473("x" + i + 0, x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + 1, x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + 2, x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + 3, x3.toArray.map(_.asInstanceOf[Int]))
			// Groups are numbered in the palette's iteration order.
			i += 1
