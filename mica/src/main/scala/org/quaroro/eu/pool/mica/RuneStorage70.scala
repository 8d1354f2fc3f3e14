/*
 * Stores runes under packed long keys alongside four long-to-int heaps, and saves and loads them
 * through write and read views. Reading may first clear all maps, then loads one rune per index
 * only when the stored count equals 70. Writing groups keys by rune and stores each rune's
 * identifier with columns of split keys and heap values.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

import it.unimi.dsi.fastutil.longs.{
  Long2IntOpenHashMap,
  Long2IntMap,
  Long2ObjectMap
}

import scala.collection.convert.ImplicitConversions.*

private [mica] case class RuneStorage70(
	world: World,
	contents: Long2ObjectMap[Rune] = Duck.mkMap(),
	heap0: Long2IntMap = new Long2IntOpenHashMap,
	heap1: Long2IntMap = new Long2IntOpenHashMap,
	heap2: Long2IntMap = new Long2IntOpenHashMap,
	heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
	// Lookups of absent keys yield EmptyRune instead of null, so EmptyRune must be dropped from
	// the palette when writing.
	contents.defaultReturnValue(EmptyRune)

	override type Concrete = RuneStorage70

	override def readData(c: ReadView) =
		// The flag defaults to true, so a view without "m" also clears existing state before
		// loading.
		if c.method_71433("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		end if
		// only the 70-entry layout is understood; anything else is ignored
		c.method_71425("c", -1L) match
		case RuneStorage70.shift =>
			(0L until RuneStorage70.shift)
			.map(i =>
				val k = c.method_71425(s"k$i", 0L)
				val v = c.method_71424(s"v$i", 0)
				val p = c.method_71428(s"p$v", emptyRuneKey.toString)
				(i, k, v, p)
			)
			.foreach((i, k, v, p) =>
				val t = class_2960.method_12829(p)
				Option(t).foreach: r =>
					contents(k) = byHavingRegistry[Rune].method_63535(r)
			)
		case _ => ()
	override def writeData(c: WriteView) =
		// Inverts the map, e.g. {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}.
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune

		var i = 0
		palette
		.foreach:
			case (k, v) =>
				val ns = registryFor[Rune].method_10221(k)
				
				c.method_71469(s"70$i", ns.method_12836())
				c.method_71469(s"p$i", ns.method_12832())
				
				val (h, l) = v.map(unpackLong).unzip
				
				c.method_71473(s"h$i", h.toArray)
				c.method_71473(s"d$i", l.toArray)
				
				// Keys missing from a heap read as that map's default return value.
				val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
				val (x0, x1) = p1.unzip
				val (x2, x3) = p2.unzip
				
				c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
				c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
				c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
				c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
				i += 1

	final override given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage70.key

private [mica] object RuneStorage70:
	val shift: RuneShift = 70

	final given key: ComponentKey[RuneStorage70] =
		ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes70"), classOf[RuneStorage70])
