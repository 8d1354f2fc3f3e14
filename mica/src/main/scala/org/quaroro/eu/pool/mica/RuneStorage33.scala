/*
 * Holds, per world, a map from long keys to Rune plus four long-to-int maps, and reads and writes
 * them through the component key in the companion. readData may clear everything first, then loads
 * entries only when field "c" equals shift; writeData groups keys by rune and writes one numbered
 * block per rune.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import org.quaroro.eu.pool.mica.Duck.{*, given}

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372

private[mica] case class RuneStorage33
(world: class_1937, contents: Long2ObjectMap[Rune] = mkMap(),
 heap0: Long2IntMap = new Long2IntOpenHashMap(), heap1: Long2IntMap = new Long2IntOpenHashMap(),
 heap2: Long2IntMap = new Long2IntOpenHashMap(), heap3: Long2IntMap = new Long2IntOpenHashMap())
 extends AbstractRuneStorage {
	override type Concrete = RuneStorage33
	// Missing keys read as EmptyRune, which writeData then drops from the palette.
	contents.defaultReturnValue(EmptyRune)

	final override lazy given ComponentKey[Concrete] = RuneStorage33.key
	override def readData(c: class_11368): Unit = {
		// The "m" flag defaults to true, so the old data is cleared unless it is explicitly false;
		// when false, loaded entries are merged in.
		if (c.method_71433("m", true)) {
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		}
		// only the 33-entry layout is accepted
		c.method_71425("c", -1L) match {
			case RuneStorage33.shift =>
				(0L until RuneStorage33.shift).map(i => {
						val k = c.method_71425(s"k$i", 0L)
						val v = c.method_71424(s"v$i", 0)
						// The identifier is looked up by the value v, not by i, and falls back to
						// emptyRuneKey's string. An identifier that class_2960.method_12829 cannot
						// parse is skipped by the Option.
						val p = c.method_71428(s"p$v", emptyRuneKey.toString)
						(i, k, v, p)
					})
					.foreach((_, k, _, p) => Option(class_2960.method_12829(p)).foreach(r =>
						contents(k) = byHavingRegistry[Rune].method_63535(r)))
			case _ =>
		}
	}
	override def writeData(c: class_11372): Unit = {
		// Each Rune maps to all keys holding it, for example {5 -> A, 9 -> A} gives A -> [5, 9].
		val palette = contents.groupMap(_._2)(_._1)-EmptyRune

		@SuppressWarnings(Array("org.wartremover.warts.Var"))
		var i = 0

		palette foreach ((k, v) => {
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469(s"33$i", ns.method_12836())
			c.method_71469(s"p$i", ns.method_12832())
			// Each key is split by unpackLong into two ints, stored as parallel "h" and "d"
			// arrays.
			val (h, l) = v.map(unpackLong).unzip
			c.method_71473(s"h$i", h.toArray)
			c.method_71473(s"d$i", l.toArray)
			val (p1, p2) = v.map(x => (
				(heap0.apply(x), heap1.apply(x)),
				(heap2.apply(x), heap3.apply(x))
			)).unzip

			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			// Null heap values are written as 0.
			c.method_71473(s"x${i}0", x0.toArray.map(x => if (x != null) x.intValue else 0))
			c.method_71473(s"x${i}1", x1.toArray.map(x => if (x != null) x.intValue else 0))
			c.method_71473(s"x${i}2", x2.toArray.map(x => if (x != null) x.intValue else 0))
			c.method_71473(s"x${i}3", x3.toArray.map(x => if (x != null) x.intValue else 0))

			i += 1
		})
	}
}

private[mica] object RuneStorage33 {
	val shift: RuneShift.RuneShift = RuneShift(33)
	final lazy given key: ComponentKey[RuneStorage33] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes33"), classOf[RuneStorage33])
}
