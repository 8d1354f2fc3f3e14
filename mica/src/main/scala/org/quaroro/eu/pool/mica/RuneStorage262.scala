/*
 * Holds a component that maps long keys to runes, with four long-to-int maps of extra numbers per
 * key, and moves it to and from saved data. readData may clear everything first, then fills
 * contents from 262 numbered slots only when the stored marker equals the companion's shift.
 * writeData groups keys by rune and writes one numbered block for each rune other than EmptyRune.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_11372 as Out
import net.minecraft.class_11368 as In
import net.minecraft.class_1937 as World
import net.minecraft.class_2960 as ID
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private [mica] case
class RuneStorage262 (world: World,
		contents: Long2ObjectMap[Rune]    	    = Duck.mkMap(),
		heap0:     Long2IntMap = new Long2IntOpenHashMap (),
		heap1:     Long2IntMap = new Long2IntOpenHashMap (),
		heap2:     Long2IntMap = new Long2IntOpenHashMap (),
		heap3:     Long2IntMap = new Long2IntOpenHashMap ())

	extends AbstractRuneStorage
{
	import collection.convert.ImplicitConversions. { _ }

	// Makes primitive lookups of absent keys yield EmptyRune instead of null.
	contents.defaultReturnValue (EmptyRune)

	override type Concrete = RuneStorage262

	override def readData (c: In) = {
		// The flag defaults to true, so data without it replaces the current state, while an
		// explicit false merges into it.
		if (c method_71433 ("m", true)) {
			contents.clear ()
			heap0   .clear ()
			heap1   .clear ()
			heap2   .clear ()
			heap3   .clear ()
		}

		(c method_71425 ("c", -1)) match {
			// The default of -1 never equals 262, so a missing marker loads nothing.
			case RuneStorage262.shift => {
				val g =
					(0L until RuneStorage262.shift) map {
						i => {
							val k = c method_71425 (s"k$i", 0)
							val v = c method_71424 (s"v$i", 0)
							val p = c method_71428 (s"p$v", emptyRuneKey.toString)
							(i, k, v, p)
						}
					}

				for ((i, k, v, p) <- g) {
					val t = ID method_12829 p
					// unparsable identifiers are skipped
					Option (t) foreach {
						r => {
							contents.update (k, byHavingRegistry method_63535 r)
						}
					}
				}
			}
			case _ => ()
		}
	}

	override def writeData (c: Out) = {
		// For example, contents {1→A, 2→A, 3→EmptyRune} gives {A→[1, 2]}, so empty slots are never
		// written.
		val palette = (contents.groupMap (_._2) (_._1)) - EmptyRune

		var i = 0
		for ((k, v) <- palette) {
			val ns = registryFor (byHavingRegistry) method_10221 k;
			c method_71469 (s"262$i", ns.method_12836())
			c method_71469 (s"p$i", ns.method_12832())
			// Each list keeps the order of v, so index j of the h, d and x arrays describes the
			// same key.
			val (h, l) = (v map (unpackLong (_))).unzip
			c method_71473 (s"h$i", h.toArray)
			c method_71473 (s"d$i", l.toArray)
			val (p1, p2) = (v map (x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))) ).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			// missing heap entries are written as 0
			c method_71473 (s"x${i}0", x0.toArray map (x => if (x == null) 0 else x.intValue))
			c method_71473 (s"x${i}1", x1.toArray map (x => if (x == null) 0 else x.intValue))
			c method_71473 (s"x${i}2", x2.toArray map (x => if (x == null) 0 else x.intValue))
			c method_71473 (s"x${i}3", x3.toArray map (x => if (x == null) 0 else x.intValue))
			i += 1
		}
	}

	final override given given_ComponentKey_Concrete: ComponentKey [Concrete] = RuneStorage262.key
}

private [mica] object
	RuneStorage262
{
	import RuneShift.RuneShift

	// Serves as both the expected marker and the number of slots that readData reads.
	val shift: RuneShift = 262

	final given key: ComponentKey [RuneStorage262] =
		ComponentRegistry getOrCreate (ID method_60655 ("mica", "runes262"), classOf [RuneStorage262])
}
