/*
 * A world-attached component that maps long keys to Rune values, alongside four long-to-int maps
 * holding per-key numbers. readData can clear all five maps, then loads entries only when the
 * stored count "c" equals shift (628). It resolves each stored id through the Rune registry.
 * writeData groups keys by rune, leaves out EmptyRune, and writes each rune's id, split keys and
 * heap numbers under a per-rune index.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.*
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.ladysnake.cca.api.v3.component.ComponentKey
import scala.collection.mutable
import scala.collection.convert.ImplicitConversions.*
import RuneShift.RuneShift

private[mica] object RuneStorage628:
	val shift: RuneShift = 628
	
	given key: ComponentKey[RuneStorage628] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes628"), classOf[RuneStorage628])
	

private[mica] case class RuneStorage628(
	world: class_1937,
	contents: Long2ObjectMap[Rune] = Duck.mkMap(),
	heap0: Long2IntMap = new Long2IntOpenHashMap(),
	heap1: Long2IntMap = new Long2IntOpenHashMap(),
	heap2: Long2IntMap = new Long2IntOpenHashMap(),
	heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
	import RuneStorage628.shift
	
	// Keys with no entry read back as EmptyRune rather than null.
	contents.defaultReturnValue(EmptyRune)
	
	override type Concrete = RuneStorage628
	
	override final given ComponentKey[Concrete] = RuneStorage628.key
	
	override def readData(c: class_11368): Unit =
		// A missing "m" flag defaults to true, so the maps are cleared unless it is stored as
		// false.
		if c.method_71433("m", true)
		then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		
		// The default of -1 never equals shift, so a view without "c" loads nothing.
		val num = c.method_71425("c", -1L)
		
		(num: @annotation.switch) match
		case `shift` =>
			(0L until shift)
			.map: i =>
				val k = c.method_71425("k" + i, 0L)
				val v = c.method_71424("v" + i, 0)
				val p = c.method_71428("p" + v, emptyRuneKey.toString)
				(i, k, v, p)
			.foreach: (i, k, v, p) =>
				val t = class_2960.method_12829(p)
				// Ids that parse to null are skipped, leaving that key unset.
				Option(t)
				.foreach(r => contents(k) = summon[class_2385[Rune]].method_63535(r))
		case _ => ()
	
	override def writeData(c: class_11372): Unit =
		// Each rune maps to all keys holding it.
		val palette: Map[Rune, mutable.Iterable[java.lang.Long]] = contents.groupMap(_._2)(_._1) - EmptyRune
		
		var i = 0
		for (k, v) <- palette
		do
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469("628" + i, ns.method_12836())
			c.method_71469("p" + i, ns.method_12832())
			{
			// Each key is split by unpackLong into two halves, stored as parallel "h" and "d"
			// arrays.
			val (h, l) = v.map(unpackLong(_)).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)
			}
			{
			// A key absent from a heap map yields fastutil's default return value, 0 unless
			// changed.
			val (p1, p2) = v.map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			c.method_71473("x" + i +"0", x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i +"1", x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i +"2", x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i +"3", x3.toArray.map(_.asInstanceOf[Int]))
			}
			i = i + 1
		end for
