/*
 * Keeps a per-world map from packed long positions to runes, plus four long-to-int side maps, and
 * moves them through numbered keys. readData may first clear every map, then decodes entries only
 * when the stored "c" value equals the companion's shift. writeData groups positions by rune and
 * writes, for each rune index, its identifier parts, the unpacked coordinates and the four
 * side-map values. The companion object holds that shift and the component key.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import org.ladysnake.cca.api.v3.component.ComponentKey

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage380(
	world: class_1937,
	contents: Long2ObjectMap[Rune] = Duck.mkMap(),
	heap0: Long2IntMap = new Long2IntOpenHashMap(),
	heap1: Long2IntMap = new Long2IntOpenHashMap(),
	heap2: Long2IntMap = new Long2IntOpenHashMap(),
	heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
	override type Concrete = RuneStorage380

	// Absent positions read back as EmptyRune, which is why writeData drops that rune from its
	// palette.
	contents.defaultReturnValue(EmptyRune)
	
	override def readData(c: class_11368): Unit =
		if c.method_71433("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		// With the default of -1 or any value other than shift, nothing is decoded and the maps
		// keep whatever state the step above left.
		c.method_71425("c", -1L) match
			case RuneStorage380.shift =>
				val toDecode = for i <- 0L until RuneStorage380.shift yield
					val k = c.method_71425("k" + i, 0L)
					val v = c.method_71424("v" + i, 0)
					val p = c.method_71428("p" + v, emptyRuneKey.toString)
					(i, k, v, p)
				for (i, k, v, p) <- toDecode do
					// Option drops a null result from method_12829, leaving that position unset.
					Option(class_2960.method_12829(p)).foreach: r =>
						contents(k) = summon[class_2385[Rune]].method_63535(r)
			case _ => ()
	override def writeData(c: class_11372): Unit =
		// each rune mapped to the packed positions it occupies
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		for (k, v) <- palette do
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469("380" + i, ns.method_12836)
			c.method_71469("p" + i, ns.method_12832)
			
			val (h, l) = v.map(x => (unpackLong(x))).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)
			// Positions absent from a side map yield that map's default return value, so all four
			// arrays line up index for index with h and d.
			val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
			// The counter gives each rune its own key suffix.
			i += 1

	final override given ComponentKey[Concrete] = RuneStorage380.key

private[mica] object RuneStorage380:
    val shift = 380: RuneShift.RuneShift
    given key: org.ladysnake.cca.api.v3.component.ComponentKey[RuneStorage380]
        = org.ladysnake.cca.api.v3.component.ComponentRegistry.getOrCreate(
        class_2960.method_60655("mica", "runes380"),
        classOf[RuneStorage380]
    )
