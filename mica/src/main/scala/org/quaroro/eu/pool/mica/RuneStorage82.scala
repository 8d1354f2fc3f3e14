/*
 * Keeps a world-scoped map from packed long keys to runes, plus four parallel long-to-int tables,
 * as a Cardinal Components component. readData may first clear all five maps, then reads 82
 * indexed entries only when the stored count is 82, resolving each identifier through the
 * registry. writeData groups contents by rune, drops EmptyRune, and writes one numbered slot per
 * rune: its identifier parts, each key split in two, and each key's four table values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{ Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap }
import net.minecraft.class_2960
import net.minecraft.world.World
import net.minecraft.storage.{ ReadView, WriteView }
import org.ladysnake.cca.api.v3.component.{ ComponentKey, ComponentRegistry }

import scala.jdk.CollectionConverters.*

import AAA_Macros.given
import RuneShift.RuneShift

private[mica] case class RuneStorage82(
	world: World,
	contents: Long2ObjectMap[Rune] = Duck.mkMap(),
	heap0: Long2IntMap = new Long2IntOpenHashMap(),
	heap1: Long2IntMap = new Long2IntOpenHashMap(),
	heap2: Long2IntMap = new Long2IntOpenHashMap(),
	heap3: Long2IntMap = new Long2IntOpenHashMap()
	) extends AbstractRuneStorage {
	// Missing keys read as EmptyRune instead of null.
	contents.defaultReturnValue(EmptyRune)
	override type Concrete = RuneStorage82
	
	override def readData(c: ReadView): Unit = {
		// The flag reads as true when absent, so the maps are cleared unless the data stores
		// false, in which case read entries merge into existing ones.
		if (c.method_71433("m", true)) {
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		}
		// A missing count reads as -1. Only 82 matches; any other value reads nothing, since
		// it falls to the default case.
		(c.method_71425("c", -1L): @annotation.switch) match {
			case RuneStorage82.shift =>
				(0L until RuneStorage82.shift)
					.map(i =>
						val k = c.method_71425("k" + i, 0L)
						val v = c.method_71424("v" + i, 0)
						val p = c.method_71428("p" + v, emptyRuneKey.toString)
						(i, k, v, p)
					)
					.foreach((_, k, _, p) =>
						val t = class_2960.method_12829(p)
						if (t ne null) {
							// Entry i takes its key from k<i> and its identifier from p<v>, so
							// entries with equal v share a rune; an identifier that fails to parse
							// gives null and is skipped.
							contents.put(k, byHavingRegistry.method_63535(t))
						}
					)
			case _ => ()
		}
	}
	
	override def writeData(c: WriteView): Unit = {
		// Contents {1->A, 2->A, 3->B} become A->[1,2] and B->[3].
		val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
		// Slot number shared by every key written for one rune in a single pass.
		var i = 0
		palette.foreach((k, v) =>
			val ns = registryFor(byHavingRegistry).method_10221(k)
			c.method_71469("82" + i, ns.method_12836)
			c.method_71469("p" + i, ns.method_12832)
			val (h, l) = v.map(unpackLong).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)
			val (p1, p2) = v
				.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
				.unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
			i += 1
		)
	}
	
	final override lazy given ComponentKey[Concrete] = RuneStorage82.key
}

private[mica] object RuneStorage82 {
	val shift = 82: RuneShift
	/**
	 * getOrCreate returns the one key for mica:runes82, so every instance shares it.
	 */
	final given key: ComponentKey[RuneStorage82] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes82"), classOf[RuneStorage82])
}
