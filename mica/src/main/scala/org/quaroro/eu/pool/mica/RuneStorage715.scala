/*
 * Stores rune data per world, keyed by longs: a map from key to Rune, which defaults to EmptyRune,
 * plus four long-to-int side maps. All five maps are saved and loaded through view objects.
 * Writing groups keys by rune into a palette. Each palette index stores the rune's registry id
 * parts, both halves of each key and the four side values. Reading may clear every map first, then
 * loads entries only when the stored "c" value equals the shift. The companion object provides the
 * shift and the component key that the class exposes.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft
import minecraft.storage.{ReadView, WriteView}
import minecraft.world.World

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import RuneStorage715.*
import Duck.mkMap

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

private[mica] case class RuneStorage715(world: World,
                                        contents: Long2ObjectMap[Rune] = mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap(),
                               ) extends AbstractRuneStorage:
	// Absent keys therefore read back as EmptyRune instead of null.
	contents.defaultReturnValue(EmptyRune)
	
	override type Concrete = RuneStorage715
	
	override def readData(c: ReadView): Unit =
		// The clear runs before the "c" check, so a mismatched "c" with "m" true leaves all five
		// maps empty.
		if (c.method_71433("m", true)) Seq(contents, heap0, heap1, heap2, heap3) foreach (_.clear())
		
		(c.method_71425("c", -1): @annotation.switch) match
			case RuneStorage715.shift =>
				(0L until RuneStorage715.shift).map { i =>
					val k = c.method_71425("k" + i, 0L)
					val v = c.method_71424("v" + i, 0)
					// The id string for entry i is looked up by its value v, not by i.
					val p = c.method_71428("p" + v, emptyRuneKey.toString)
					(i, k, v, p)
				} foreach { (i, k, v, p) =>
					val t = minecraft.class_2960.method_12829(p)
					// entries whose id does not parse are skipped
					Option(t) foreach { r => contents(k) = byHavingRegistry[Rune].method_63535(r) }
				}
			case _ => ()
	
	override def writeData(c: WriteView): Unit =
		// Inverts contents into a map from rune to keys, so {1->A, 2->A, 3->B} gives A->[1,2] and
		// B->[3]. EmptyRune is removed so it takes no palette index.
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		palette foreach { case (k, v) =>
			
			val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
			c.method_71469("715" + i, ns.method_12836)
			c.method_71469("p" + i, ns.method_12832)
			
			// Each key is split by unpackLong into two halves, stored as the parallel arrays "h"
			// and "d".
			val (h, l) = v.map(unpackLong).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)
			
			// Heap values follow the same key order as "h" and "d", so index j means one key in
			// every array.
			val (p1, p2) = v.map(i => (heap0(i), heap1(i)) -> (heap2(i), heap3(i))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			
			// positions missing from a heap are written as 0
			c.method_71473("x" + i + 0, x0.toArray.map {
				case null => 0
				case a: Int => a
			})
			c.method_71473("x" + i + 1, x1.toArray.map {
				case null => 0
				case a: Int => a
			})
			c.method_71473("x" + i + 2, x2.toArray.map {
				case null => 0
				case a: Int => a
			})
			c.method_71473("x" + i + 3, x3.toArray.map {
				case null => 0
				case a: Int => a
			})
			i += 1
		}
	
	override given ComponentKey[Concrete] = RuneStorage715.key
	
private[mica] object RuneStorage715:
	val shift: RuneShift.RuneShift = RuneShift(715)
	
	given key: ComponentKey[RuneStorage715] =
		ComponentRegistry.getOrCreate(minecraft.class_2960.method_60655("mica", "runes" + shift), classOf[RuneStorage715])
