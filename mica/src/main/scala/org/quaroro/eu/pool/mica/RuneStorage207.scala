/*
 * Keeps a map from long positions to Rune values, plus four long-to-int maps keyed by the same
 * positions, and moves them through save views. readData may clear all five maps, then loads
 * entries only when the stored count matches the shift of 207. writeData groups positions by rune
 * and writes one numbered block per rune. The companion holds the shift and the component key.
 */
package org.quaroro.eu.pool.mica

import RuneShift.*
import Duck.*

import scala.jdk.CollectionConverters.*

import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView

import net.minecraft.world.World
import net.minecraft.util.Identifier

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2IntMap

private[mica]
case class RuneStorage207(world: World,
		contents: Long2ObjectMap[Rune] = mkMap(),
		heap0: Long2IntMap = Long2IntOpenHashMap(), heap1: Long2IntMap = Long2IntOpenHashMap(),
		heap2: Long2IntMap = Long2IntOpenHashMap(), heap3: Long2IntMap = Long2IntOpenHashMap()) extends AbstractRuneStorage {
	// Absent positions read as EmptyRune rather than null.
	contents.defaultReturnValue(EmptyRune)

	override type Concrete = RuneStorage207

	override def readData(c: ReadView) = {
		// The "m" flag defaults to true, so a view without it also clears all five maps first;
		// false merges the loaded entries into the current ones.
		if (c.method_71433("m", true)) {
			contents.clear; heap0.clear; heap1.clear; heap2.clear; heap3.clear
		}

		// Only a count of 207 is read; any other value, including the -1 default, reads
		// nothing.
		c.method_71425("c", -1) match {
			case RuneStorage207.shift => {
				for ((_, k, v, p) <- for (i <- 0L until RuneStorage207.shift) yield {
						val k = c.method_71425(s"k${i.toString}", 0L)
						val v = c.method_71424(s"v${i.toString}", 0)
						val p = c.method_71428(s"p${v.toString}", emptyRuneKey.toString)
						(i, k, v, p)
					}) {
					val t = Identifier.method_12829(p)
					// Option skips identifiers that parse to null, leaving that position unset.
					Option(t).foreach(r => contents.asScala.update(k, byHavingRegistry[Rune].method_63535(r)))
				}
			}
			case _ => ()
		}
	}

	override def writeData(c: WriteView) = {
		// Inverts contents into rune to positions, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2],
		// B->[3]}; EmptyRune is then removed so empty cells are not written.
		val palette = this.contents.asScala.groupMap {
				case (k, v) => v
			} {
				case (k, v) => k
			} - EmptyRune;
		{
			var i = 0;
			for ((k, v) <- palette) {
				val ns = registryFor[Rune].method_10221(k)
				c.method_71469(s"207${i.toString}", ns.method_12836)
				c.method_71469(s"p${i.toString}", ns.method_12832)

				// Index j of the h, d and x arrays in block i all refer to the same position.
				val (h, l) = v.map(unpackLong(_)).unzip
				c.method_71473(s"h${i.toString}", h.toArray)
				c.method_71473(s"d${i.toString}", l.toArray)
			
				val (p1, p2) = v.map(v => ((heap0(v), heap1(v)), (heap2(v), heap3(v)))).unzip
				val (x0, x1) = p1.unzip
				val (x2, x3) = p2.unzip
				// positions missing from a heap are written as 0
				c.method_71473(s"x${i.toString}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
				c.method_71473(s"x${i.toString}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
				c.method_71473(s"x${i.toString}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
				c.method_71473(s"x${i.toString}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
				i = i + 1
			}
		}
	}

	final override lazy given ComponentKey[Concrete] = RuneStorage207.key
}

private[mica]
object RuneStorage207 {
	val shift: RuneShift = 207
	/**
	 * Registered as mica:runes207; getOrCreate hands back the same key on repeated calls.
	 */
	final lazy given key: ComponentKey[RuneStorage207] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes207"), classOf[RuneStorage207])
}
