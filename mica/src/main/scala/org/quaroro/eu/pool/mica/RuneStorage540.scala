/*
 * Keeps a per-world map from packed long positions to runes, plus four integer maps keyed by the
 * same positions, as a component registered under the companion's key. readData optionally clears
 * all five maps, then fills contents only when the stored "c" value matches the companion's shift,
 * resolving each identifier through the rune registry. writeData groups positions by rune into a
 * palette and writes, for each palette index, the rune's namespace and path, the split position
 * halves and the four heap values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

private[mica] case class RuneStorage540(world: World,
		contents: Long2ObjectMap[Rune] = Duck.mkMap(),
		heap0: Long2IntMap = new Long2IntOpenHashMap(),
		heap1: Long2IntMap = new Long2IntOpenHashMap(),
		heap2: Long2IntMap = new Long2IntOpenHashMap(),
		heap3: Long2IntMap = new Long2IntOpenHashMap())
		extends AbstractRuneStorage:
	override type Concrete = RuneStorage540
	
	// Lookups of absent positions return EmptyRune instead of null.
	contents.defaultReturnValue(EmptyRune)
	
	final override given ComponentKey[Concrete] = RuneStorage540.key
	
	override def readData(c: ReadView): Unit =
		// An absent "m" counts as true, so loading clears everything, while false merges the
		// loaded entries into the existing ones.
		if c.method_71433("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		
		c.method_71425("c", 0xFFFFFFFF) match
			case RuneStorage540.shift =>
				// Entries as (index, position key, palette index, rune id)
				val runeData = (0L until RuneStorage540.shift)
						.map: i =>
							val k = c.method_71425("k" + i, 0)
							val v = c.method_71424("v" + i, 0)
							val p = c.method_71428("p" + v, emptyRuneKey.toString)
							(i, k, v, p)
				
				for (_, k, _, p) <- runeData do
					val t = class_2960.method_12829(p)
					// Identifiers that fail to parse give null and are skipped.
					Option(t).foreach: r =>
						contents(k) = byHavingRegistry[Rune].method_63535(r)
			case _ => ()
	
	override def writeData(c: WriteView): Unit =
		// Positions grouped by rune, empty runes left out
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		for (v, i) <- palette.zipWithIndex do
			val (k, vv) = v
			val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
			
			c.method_71469("540" + i, ns.method_12836)
			c.method_71469("p" + i, ns.method_12832)
			
			val (h, l) = vv.map(unpackLong(_)).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)
			
			// Positions missing from a heap map read as fastutil's default 0, so each x array
			// stays as long as the h and d arrays.
			val (p1, p2) = vv.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			
			c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

private[mica] object RuneStorage540:
	val shift: RuneShift.RuneShift = RuneShift(540)
	
	final given key: ComponentKey[RuneStorage540] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes540"), classOf[RuneStorage540])
