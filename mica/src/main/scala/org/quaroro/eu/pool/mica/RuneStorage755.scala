/*
 * Keeps a per-world map from packed long positions to runes, plus four int maps on the same
 * positions, and serialises them as a component registered through the companion's key. Writing
 * groups positions by rune, so each rune gets an index i with its id and arrays of unpacked
 * positions and int values. Reading clears the maps unless "m" is false, then loads entries only
 * when "c" equals the shift of 755.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

/** RuneStorage with a shift of 755, keeping four extra int heaps per position.
  */
private[mica] case class RuneStorage755(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
	// Lookups of absent positions return EmptyRune instead of null.
	contents `defaultReturnValue` EmptyRune

	import Duck.*

	override type Concrete = RuneStorage755

	override given ComponentKey[Concrete] = RuneStorage755.key

	override def readData(c: class_11368): Unit = {

		if c.method_71433("m", true) then {
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		}

		// Any other value, including the -1 default when "c" is absent, loads nothing.
		c.method_71425("c", -1) match
			case x if x == RuneStorage755.shift.toLong =>
				for
					i <- 0L until RuneStorage755.shift.toLong
					k = c.method_71425("k" + i, 0)
					v = c.method_71424("v" + i, 0)
					p = c.method_71428("p" + v, emptyRuneKey.toString)
				do {
					// An id that fails to parse gives null, so Option skips that entry.
					val t = class_2960.method_12829(p)
					Option(t).foreach(t => contents(k) = byHavingRegistry[Rune].method_63535(t))
				}
			case _ => ()
	}

	override def writeData(c: class_11372): Unit = {
		// Positions mapped to EmptyRune are dropped here and never written.
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune

		var i = 0
		palette.foreach(
		  (k, v) => {
			  val ns = registryFor.method_10221(k)
			  c.method_71469("755" + i, ns.method_12836)
			  c.method_71469("p" + i, ns.method_12832)

			  val (h, l) = v.map(unpackLong(_)).unzip
			  c.method_71473("h" + i, h.toArray)
			  c.method_71473("d" + i, l.toArray)

			  val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			  val (x0, x1) = p1.unzip
			  val (x2, x3) = p2.unzip
			  // The key is built by string concatenation, so for i = 3 these four arrays land
			  // under "x30" to "x33".
			  c.method_71473("x" + i + 0, x0.toArray.map(i => if i == null then 0 else i))
			  c.method_71473("x" + i + 1, x1.toArray.map(i => if i == null then 0 else i))
			  c.method_71473("x" + i + 2, x2.toArray.map(i => if i == null then 0 else i))
			  c.method_71473("x" + i + 3, x3.toArray.map(i => if i == null then 0 else i))

			  i += 1
		}
		)
	}
}

private[mica] object RuneStorage755 {
	val shift: RuneShift.RuneShift = 755

	given key: ComponentKey[RuneStorage755] =
		ComponentRegistry
			.getOrCreate(
			  class_2960.method_60655("mica", "runes755"),
			  classOf[RuneStorage755],
			)
}
