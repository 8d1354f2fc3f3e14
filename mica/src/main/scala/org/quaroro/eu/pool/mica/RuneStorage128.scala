/*
 * Holds a world component that maps long positions to runes, plus four long-to-int maps, and moves
 * them through read and write views. readData may clear all five maps, then loads entries only
 * when the stored count equals the companion's shift of 128. writeData groups positions by rune
 * and writes, for each rune index, its identifier, its positions split by unpackLong, and the four
 * map values at each position. The companion supplies that shift and the component key.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

import RuneShift.*

private[mica] case class RuneStorage128(
	world: World,
	contents: Long2ObjectMap[Rune] = Duck.mkMap(),
	heap0: Long2IntMap = Long2IntOpenHashMap(),
	heap1: Long2IntMap = Long2IntOpenHashMap(),
	heap2: Long2IntMap = Long2IntOpenHashMap(),
	heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
	// Lookups of absent positions yield EmptyRune instead of null.
	contents.defaultReturnValue(EmptyRune)

	override def readData(c: ReadView) =
		if c.method_71433("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		// The -1 default means a missing count falls to the last case and nothing is loaded.
		val count = c.method_71425("c", -1L)
		// only a full set of 128 entries is accepted
		count match
			case RuneStorage128.shift => (0L until RuneStorage128.shift).map { i =>
				val k = c.method_71425("k" + i, 0L)
				val v = c.method_71424("v" + i, 0)
				// The path key uses the entry's v value, not i: entry 5 with v = 3 reads "p3".
				val p = c.method_71428("p" + v, emptyRuneKey.toString())
				(i, k, v, p)
			}.foreach:
				case (_, k, _, p) =>
					val r = class_2960.method_12829(p)
					// Identifiers that parse to null are skipped, which leaves that position
					// unset.
					Option(r).foreach: r =>
						contents(k) = byHavingRegistry[Rune].method_63535(r)
			case _ => ()

	override def writeData(c: WriteView) =
		// positions grouped by rune, leaving out the empty rune
		val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)
		var i = 0
		palette.foreach: (k, v) =>
			val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
			c.method_71469("128" + i, ns.method_12836())
			c.method_71469("p" + i, ns.method_12832())
			val (h, l) = v.map(unpackLong).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)
			val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			// Heap lookups that come back null are stored as 0.
			c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
			c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
			c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
			c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
			i += 1

	override type Concrete = RuneStorage128

	final override given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage128.key

private[mica] object RuneStorage128:
	val shift: RuneShift = 128
	final given key: ComponentKey[RuneStorage128] = ComponentRegistry.getOrCreate(
			class_2960.method_60655("mica", "runes128"),
			classOf[RuneStorage128])
