/*
 * Stores runes by long position in a map, alongside four int maps keyed by the same positions, and
 * moves them through a read view and a write view. readData may clear every map, then fill
 * contents from numbered entries when the value under "c" equals the shift. writeData groups
 * positions by rune and writes one numbered set of arrays per rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

/// Map-based rune storage with four int heaps, saved under shift 663.
private[mica] case class RuneStorage663(world: World, contents: Long2ObjectMap[Rune] = Duck.mkMap(), heap0: Long2IntMap = new Long2IntOpenHashMap(), heap1: Long2IntMap = new Long2IntOpenHashMap(), heap2: Long2IntMap = new Long2IntOpenHashMap(), heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage:
	// Positions with no entry read back as EmptyRune instead of null.
	contents.defaultReturnValue(EmptyRune)
	override type Concrete = RuneStorage663

	override def readData(c: ReadView): Unit =
		import c.*
		// With the "m" flag true, which is also its default, reading replaces the contents rather
		// than merging into them.
		if method_71433("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		method_71425("c", -1) match
			case RuneStorage663.shift =>
				def f(i: Long) =
					val k = method_71425(s"k$i", 0L)
					val v = method_71424(s"v$i", 0)
					// When no id is stored, this falls back to the empty rune key's string.
					val p = method_71428(s"p$v", emptyRuneKey.toString)
					(i, k, v, p)
				import scala.language.unsafeNulls
				for
					case (i, k, v, p) <- (0L until RuneStorage663.shift).map(f)
				do
					// unknown ids are skipped
					Option(class_2960.method_12829(p)).foreach(r => contents.update(k, byHavingRegistry[Rune].method_63535(r)))
			case _ => ()

	override def writeData(c: WriteView): Unit =
		import c.*
		// positions grouped by rune, one palette entry per rune
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		for ((k, v) <- palette)
			import scala.language.unsafeNulls
			val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
			method_71469(s"663$i", ns.method_12836)
			method_71469(s"p$i", ns.method_12832)
			val (h, l) = v.map(unpackLong(_)).unzip
			method_71473(s"h$i", h.toArray)
			method_71473(s"d$i", l.toArray)
			// Heap values follow the palette's position order, so index j of each x array matches
			// index j of h and d.
			val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
			method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
			method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
			method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
			i += 1
	
	override given ComponentKey[Concrete] = RuneStorage663.key

private[mica] object RuneStorage663:
	val shift = RuneShift(663)

	given key: ComponentKey[RuneStorage663] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes663"), classOf[RuneStorage663])
