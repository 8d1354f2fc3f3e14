/*
 * Stores runes for one world by packed long position, with four long-to-int side tables, and moves
 * them to and from a keyed data store. readData may clear all five maps, then loads entries only
 * when the stored "c" value equals the shared shift. writeData groups positions by rune and writes
 * each group under index-suffixed keys.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import scala.collection.convert.ImplicitConversions.*
import net.minecraft.class_11372
import net.minecraft.class_11368

private[mica] case class RuneStorage361(world : class_1937, contents : Long2ObjectMap[Rune] = Duck.mkMap(), heap0 : Long2IntMap = new Long2IntOpenHashMap, heap1 : Long2IntMap = new Long2IntOpenHashMap, heap2 : Long2IntMap = new Long2IntOpenHashMap, heap3 : Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage:

	// Lookups of absent positions return EmptyRune rather than null.
	contents.defaultReturnValue(EmptyRune)

	override type Concrete = RuneStorage361

	override def readData(c : class_11368) =
		// The "m" flag defaults to true, so a store without it replaces existing entries rather
		// than merging into them.
		if (c.method_71433("m",true)) then
			contents.clear
			heap0.clear
			heap1.clear
			heap2.clear
			heap3.clear

		val version = c.method_71425("c",-1)
		version match
			case RuneStorage361.shift =>
				for {i <- 0L until RuneStorage361.shift
						k = c.method_71425("k" + i,0)
						v = c.method_71424("v" + i,0)
						// A missing id falls back to the empty rune's key, and entries whose id
						// fails to parse (null) are skipped.
						p = c.method_71428("p" + v, emptyRuneKey.toString)} do
					val r = class_2960.method_12829(p)
					if r ne null then
						contents.put(k,byHavingRegistry[Rune].method_63535(r))
			case _ => ()

	override def writeData(c : class_11372) =
		// For example, contents {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}, and EmptyRune
		// entries are dropped.
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0

		for (k,v) <- palette do
			val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
			c.method_71469("361" + i,ns.method_12836)
			c.method_71469("p"+ i,ns.method_12832)
			// Each position is split into two halves, kept as parallel "h" and "d" arrays in the
			// same order as the "x" columns.
			val (h,l) = v.map(unpackLong(_)).unzip
			c.method_71473("h"+i,h.toArray)
			c.method_71473("d"+i,l.toArray)
			val (p1,p2) = v.map{x => ((heap0(x),heap1(x)),(heap2(x),heap3(x)))}.unzip
			val (x0,x1) = p1.unzip
			val (x2,x3) = p2.unzip
			// heap entries missing for a position are written as 0
			c.method_71473("x" + i+"0",x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i+"1",x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i+"2",x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i+"3",x3.toArray.map(_.asInstanceOf[Int]))
			i += 1

	override given ComponentKey[Concrete] = RuneStorage361.key
end RuneStorage361

private[mica] object RuneStorage361:
	val shift = RuneShift(361)
	given key : ComponentKey[RuneStorage361] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica","runes361"),classOf[RuneStorage361])
