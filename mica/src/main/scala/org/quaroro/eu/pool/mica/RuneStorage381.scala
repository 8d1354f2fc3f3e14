/*
 * Keeps a world component that maps long keys to runes, with four long-to-int maps indexed by the
 * same keys. readData can clear all five maps, then loads runes only when the stored count equals
 * shift. writeData groups the keys by rune and writes one numbered block of fields per rune,
 * taking each key's four ints from the heap maps.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960
import scala.collection.convert.ImplicitConversions.*

private [mica] case class RuneStorage381
	( world: World
	, contents: Long2ObjectMap[Rune] = Duck.mkMap()
	, heap0: Long2IntMap = new Long2IntOpenHashMap()
	, heap1: Long2IntMap = new Long2IntOpenHashMap()
	, heap2: Long2IntMap = new Long2IntOpenHashMap()
	, heap3: Long2IntMap = new Long2IntOpenHashMap()
	) extends AbstractRuneStorage() {
	
	override type Concrete = RuneStorage381
	
	// Absent keys read as EmptyRune rather than null.
	contents.defaultReturnValue(EmptyRune)
	
	final override lazy given ComponentKey[RuneStorage381.this.Concrete] = RuneStorage381.key
	
	override def readData
		( c: ReadView
		) : Unit = {
		if(c.method_71433("m", true)) {
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		}
		(c.method_71425("c", -1): @unchecked) match {
			case RuneStorage381.shift =>
				for {
					i <- 0L until RuneStorage381.shift
					k = c.method_71425("k"+i, 0L)
					v = c.method_71424("v"+i, 0)
					p = c.method_71428("p"+v, emptyRuneKey.toString)
					// If the parse yields null, Option drops that entry and its key is not set.
					r <- Option(class_2960 method_12829 p)
				} contents(k) = byHavingRegistry method_63535 r
			case _ => ()
		}
	}
	
	override def writeData(c: WriteView): Unit = {
		// EmptyRune is removed, so keys holding it are not written.
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		// Each rune gets the next index i; two runes give blocks 0 and 1, with fields such as "p0"
		// and "x00" through "x03".
		for((k,v) <- palette){
			val ns = registryFor(byHavingRegistry).method_10221(k)
			c.method_71469("381" + i, ns.method_12836())
			c.method_71469("p" + i, ns.method_12832())
			val (h,l) = v.map(unpackLong).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)
			// Keys missing from a heap map read as 0, the fastutil default return value.
			val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0,x1) = p1.unzip
			val (x2,x3) = p2.unzip
			c.method_71473("x" + i + 0, x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + 1, x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + 2, x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + 3, x3.toArray.map(_.asInstanceOf[Int]))
			i += 1
		}
	}
}
private [mica] object RuneStorage381 {
	
	val shift: RuneShift.RuneShift = RuneShift(381)
	
	final lazy given key: ComponentKey[RuneStorage381] =
		ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes381"), classOf[RuneStorage381])
}
