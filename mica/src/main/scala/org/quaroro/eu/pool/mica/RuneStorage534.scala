/*
 * Keeps a per-world map from long keys to Rune values, plus four long-to-int side maps, and moves
 * them in and out of component data. readData may first clear all five maps, then fills contents
 * only when the "c" entry equals the companion's shift. writeData groups keys by rune and writes,
 * for each rune, its identifier parts, the unpacked key halves and the four side-map values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.{class_11368, class_11372, class_1937, class_2960}

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}

private[mica] case class RuneStorage534(world: class_1937,
                   contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
                   heap0: Long2IntMap = new Long2IntOpenHashMap(),
                   heap1: Long2IntMap = new Long2IntOpenHashMap(),
                   heap2: Long2IntMap = new Long2IntOpenHashMap(),
                   heap3: Long2IntMap = new Long2IntOpenHashMap(),
                  ) extends AbstractRuneStorage {
	// Absent keys read back as EmptyRune rather than null, which writeData relies on when it drops
	// empty slots.
	contents.defaultReturnValue(EmptyRune)
	
	override type Concrete = RuneStorage534
	
	override final given ComponentKey[RuneStorage534.this.Concrete] = RuneStorage534.key
	
	override def readData(c: class_11368): Unit =
		// Because "m" defaults to true, data without that flag also clears every map before
		// loading.
		if (c.method_71433("m", true)) {
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		}
		
		c.method_71425("c", -1) match
			case RuneStorage534.shift => for {
				(i, k, v, p) <-
					for (i <- 0L until RuneStorage534.shift)
						yield {
							val k = c.method_71425("k" + i, 0)
							val v = c.method_71424("v" + i, 0)
							val p = c.method_71428("p" + v, emptyRuneKey.toString)
							(i, k, v, p)
						}
				// An identifier that fails to parse yields null, so Option skips that entry and
				// leaves contents unchanged for its key.
				t <- Option(class_2960 method_12829 p)
			} {
				contents(k) = byHavingRegistry[Rune].method_63535(t)
			}
			case _ => ()
	
	override def writeData(c: class_11372): Unit =
		// Inverts contents into rune -> keys holding it; the EmptyRune group is removed so empty
		// slots are never written.
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		for ((k, v) <- palette) {
			val ns = registryFor[Rune](using byHavingRegistry).method_10221(k)
			
			c.method_71469(s"534$i", ns.method_12836())
			c.method_71469(s"p$i", ns.method_12832())
			
			val (h, l) = v.map(unpackLong(_)).unzip
			c.method_71473(s"h$i", h.toArray)
			c.method_71473(s"d$i", l.toArray)
			
			val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			// Null side-map values are written as 0.
			c.method_71473(s"x${i}0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
			c.method_71473(s"x${i}1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
			c.method_71473(s"x${i}2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
			c.method_71473(s"x${i}3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
			i += 1
		}
}

private[mica] object RuneStorage534 {
	val shift: RuneShift.RuneShift = RuneShift(534)
	
	/**
	 * Created under the "mica"/"runes534" id and supplied to the class as its given ComponentKey.
	 */
	final given key: ComponentKey[RuneStorage534] = ComponentRegistry getOrCreate(class_2960.method_60655("mica", "runes534"), classOf[RuneStorage534])
}
