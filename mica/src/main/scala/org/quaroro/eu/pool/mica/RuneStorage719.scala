/*
 * Stores a Rune for each long position, plus four parallel integer maps keyed by the same
 * positions, and saves them as a component through read and write views. writeData groups
 * positions by rune, drops EmptyRune, and writes one indexed block per rune. readData may clear
 * every map first, then restores runes only when the stored "c" value equals the companion's shift
 * constant. The companion also supplies the component key that the class exposes as a given.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.`map AsScala`

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private[mica] case class RuneStorage719(world: World
																				, contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune]()
																				, heap0: Long2IntMap = new Long2IntOpenHashMap()
																				, heap1: Long2IntMap = new Long2IntOpenHashMap()
																				, heap2: Long2IntMap = new Long2IntOpenHashMap()
																				, heap3: Long2IntMap = new Long2IntOpenHashMap()
																			 ) extends AbstractRuneStorage {
	// positions without an entry read as EmptyRune
	contents.defaultReturnValue(EmptyRune)
	override type Concrete = RuneStorage719
	override def readData(c: net.minecraft.storage.ReadView): Unit = {
		// The flag defaults to true, so a view without "m" clears all five maps before loading.
		if (c.method_71433("m", true)) {
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		}

		c.method_71425("c", -1L) match {
			case RuneStorage719.shift =>
				for {
					i <- 0L until RuneStorage719.shift
					k = c.method_71425("k" + i, 0L)
					v = c.method_71424("v" + i, 0)
					p = c.method_71428("p" + v, emptyRuneKey.toString)
					// Option skips the entry when the parse yields null, leaving that position at
					// EmptyRune.
					r <- Option(Identifier.method_12829(p))
				} {
					contents(k) = byHavingRegistry[Rune].method_63535(r)
				}
			case _ => ()
		}
	}
	override def writeData(c: net.minecraft.storage.WriteView): Unit = {
		// For example, rune A at positions 1 and 5 and EmptyRune at 3 give the palette A -> (1,
		// 5), so empty positions are never written.
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		for (
			(k, v) <- palette
		) {
			val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
			c.method_71469("719" + i, ns.method_12836())
			c.method_71469("p" + i, ns.method_12832())
			val (h, l) = v.map(unpackLong).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)

			val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			// Null heap values are written as 0, so each array holds one int per position of this
			// rune, in the same order as h and d.
			c.method_71473("x" + i + 0, x0.toArray.map(x => if (x == null) 0 else x))
			c.method_71473("x" + i + 1, x1.toArray.map(x => if (x == null) 0 else x))
			c.method_71473("x" + i + 2, x2.toArray.map(x => if (x == null) 0 else x))
			c.method_71473("x" + i + 3, x3.toArray.map(x => if (x == null) 0 else x))
			i += 1
		}
	}
	final override given ComponentKey[Concrete] = RuneStorage719.key
}

private[mica] object RuneStorage719 {
	val shift: RuneShift.RuneShift = RuneShift(719)

	final given key: ComponentKey[RuneStorage719] =
		ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes719")
			, classOf[RuneStorage719])

}
