/*
 * Stores a per-world map from long keys to runes, plus four long-to-int side tables, as a
 * save-data component registered under "mica:runes665". Loading resolves each key's string id
 * through the rune registry. Saving groups keys by rune and writes each rune's id once, followed
 * by its keys and their side-table values.
 */
package org.quaroro.eu.pool.mica

import scala.annotation.nowarn
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.class_2960


@nowarn("id=E265")
private[mica] case class RuneStorage665(
	val world: class_1937,
	val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
	val heap0: Long2IntMap = new Long2IntOpenHashMap(),
	val heap1: Long2IntMap = new Long2IntOpenHashMap(),
	val heap2: Long2IntMap = new Long2IntOpenHashMap(),
	val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {

	override type Concrete = RuneStorage665

	// Absent keys read back as EmptyRune rather than null.
	contents.defaultReturnValue(EmptyRune)


	override def readData(c: class_11368): Unit =
		// With no stored "m" flag the default of true applies, so a load replaces the existing
		// data instead of merging into it.
		if c.method_71433("m", true) then {
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		}
		// A missing "c" reads as -1, which never equals shift, so nothing is loaded.
		c.method_71425("c", -1L) match
			case RuneStorage665.shift =>
				for {
					i <- 0L until RuneStorage665.shift
					k = c.method_71425("k" + i, 0L)
					v = c.method_71424("v" + i, 0)
					// The id is fetched by the stored index v, so several keys can share one id; a
					// missing id falls back to the empty rune's key.
					p = c.method_71428("p" + v, emptyRuneKey.toString)
				} {
					// unparsable ids are skipped
					for r <- Option(class_2960.method_12829(p)) do
						contents(k) = byHavingRegistry[Rune].method_63535(r)
				}
			case _ => ()

	override def writeData(c: class_11372): Unit =
		// positions grouped by rune, empty runes left out
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		for (k, v) <- palette do
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469(s"665$i", ns.method_12836())
			c.method_71469(s"p$i", ns.method_12832())
			// unpackLong splits each key into two parts, which are written as parallel arrays in
			// the same order as the x arrays.
			val (h, l) = v.map(unpackLong(_)).unzip
			c.method_71473(s"h$i", h.toArray)
			c.method_71473(s"d$i", l.toArray)
			// Keys absent from a side table yield that map's default return value.
			val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x01, x11) = p1.unzip
			val (x21, x31) = p2.unzip
			c.method_71473(s"x${i}0", x01.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}1", x11.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}2", x21.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}3", x31.toArray.map(_.asInstanceOf[Int]))
			i += 1

	final override given ComponentKey[Concrete] = RuneStorage665.key


}

private[mica] object RuneStorage665 {
	import RuneShift.*
	val shift: RuneShift.RuneShift = 665
	given key: ComponentKey[RuneStorage665] = ComponentRegistry.getOrCreate[RuneStorage665](
		class_2960.method_60655("mica", "runes665"),
		classOf[RuneStorage665],
	)

}
