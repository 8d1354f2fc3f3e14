/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int maps, and moves them to and
 * from a key-value save format as a world component. Loading clears every map when "m" is true or
 * absent, then fills contents only when "c" equals 646. Saving groups keys by rune and writes each
 * group under a running index.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2385
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

/**
 * Rune storage component that reads a fixed table of 646 entries.
 */
private[mica] case class RuneStorage646(world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage: 
	// Lookups of absent keys return EmptyRune instead of null.
	contents.defaultReturnValue(EmptyRune)
	override type Concrete = RuneStorage646
	override given ComponentKey[Concrete] = RuneStorage646.key
	
	override def readData(c: class_11368): Unit = 
		if (c.method_71433("m", true)) 
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		// only the 646-entry format is understood
		c.method_71425("c", -1L) match
			// Reads 646 indexed entries. A missing "k"+i gives key 0, and a missing "v"+i makes
			// the id lookup use "p0".
			case RuneStorage646.shift =>
				(0L until RuneStorage646.shift).map { i =>
					val k = c.method_71425("k" + i, 0l)
					val v = c.method_71424("v" + i, 0)
					val p = c.method_71428("p" + v, emptyRuneKey.toString)
					(i, k, v, p)
				}.foreach { case (_, k, _, p) =>
					// An id that fails to parse comes back null and is skipped. A repeated key
					// keeps the rune from its highest index.
					Option(class_2960.method_12829(p)).foreach(r => contents(k) = summon[class_2385[Rune]].method_63535(r))
				}
			// Any other count, including the -1 default, loads nothing.
			case _ => ()
	
	override def writeData(c: class_11372): Unit = 
		// For example, {5->A, 9->A, 7->B} becomes A->[5,9], B->[7]. Keys mapped to EmptyRune are
		// dropped.
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		for ((k, v) <- palette) 
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469("646" + i, ns.method_12836)
			c.method_71469("p" + i, ns.method_12832)
			val (h, l) = v.map(x => unpackLong(x)).unzip
			c.method_71473("h"+i, h.toArray)
			c.method_71473("d"+i, l.toArray)
			// Heap values follow the key order of v, so position j in every array belongs to the
			// same key. Null values are written as 0.
			val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			c.method_71473("x"+i+"0", x0.toArray.map(x => if x == null then 0 else x.intValue))
			c.method_71473("x"+i+"1", x1.toArray.map(x => if x == null then 0 else x.intValue))
			c.method_71473("x"+i+"2", x2.toArray.map(x => if x == null then 0 else x.intValue))
			c.method_71473("x"+i+"3", x3.toArray.map(x => if x == null then 0 else x.intValue))
			i += 1

private[mica] object RuneStorage646: 
	val shift: RuneShift.RuneShift = 646
	given key: ComponentKey[RuneStorage646] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes646"), classOf[RuneStorage646])
