/*
 * Stores a world-attached mapping from long keys to Rune values, alongside four long-to-int maps,
 * and moves it through read and write views. The companion registers the component key under
 * "mica"/"runes760", and the class's given key resolves to it. readData can clear all five maps,
 * then loads entries only when the "c" entry equals the shift of 760. writeData groups keys by
 * rune and writes numbered per-rune entries.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960 as ResourceLocation
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.*

import RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.*

import scala.jdk.CollectionConverters.*

private[mica] object RuneStorage760 {
	val shift: RuneShift = 760

	final lazy given key: ComponentKey[RuneStorage760] =
		ComponentRegistry.getOrCreate(ResourceLocation.method_60655("mica", "runes760"), classOf)
}

private[mica] case class RuneStorage760(world: World,
																				contents: Long2ObjectMap[Rune] = Duck.mkMap(),
																				heap0: Long2IntMap = new Long2IntOpenHashMap(),
																				heap1: Long2IntMap = new Long2IntOpenHashMap(),
																				heap2: Long2IntMap = new Long2IntOpenHashMap(),
																				heap3: Long2IntMap = new Long2IntOpenHashMap()
																			 ) extends AbstractRuneStorage {

	// Absent keys read back as EmptyRune rather than null.
	contents.defaultReturnValue(EmptyRune)

	override type Concrete = RuneStorage760

	override def readData(c: ReadView): Unit = {
		// The default true means a missing "m" entry clears everything; otherwise loaded entries
		// merge over existing ones.
		if (c.method_71433("m", true)) {
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()

		}
		// Any other value, including the -1 default when "c" is absent, skips loading entirely.
		c.method_71425("c", -1) match
			case RuneStorage760.shift =>
				(0L until RuneStorage760.shift).map(i => {
					val k = c.method_71425(s"k$i", 0L)
					val v = c.method_71424(s"v$i", 0)
					// The path is looked up by the read value v, not by i, so several indices can
					// share one path entry.
					val p = c.method_71428(s"p$v", emptyRuneKey.toString)
					(i, k, v, p)
				}).foreach((i, k, v, p) => {
					val t = ResourceLocation.method_12829(p)
					// Text that fails to parse yields null and is skipped.
					Option(t).foreach(r =>
						contents.asScala.update(k, byHavingRegistry[Rune].method_63535(r)))
				})
			case _ => ()
	}

	override def writeData(c: WriteView): Unit = {
		// Inverts contents, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}, then drops any
		// EmptyRune group.
		val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		palette.foreach((k, v) => {
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469("760" + i, ns.method_12836())
			c.method_71469("p" + i, ns.method_12832())
			
			// Each key is split by unpackLong into two parts, kept index-aligned in the h and d
			// arrays.
			val (h, l) = v.map(unpackLong).unzip
			c.method_71473(s"h$i", h.toArray)
			c.method_71473(s"d$i", l.toArray)
			
			val (p0, p1) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0, x1) = p0.unzip
			val (x2, x3) = p1.unzip
			// missing values are written as 0
			c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
			// Entries are numbered 0, 1, … in the grouped map's iteration order.
			i += 1
		})
	}

	final override given ComponentKey[Concrete] = RuneStorage760.key
}
