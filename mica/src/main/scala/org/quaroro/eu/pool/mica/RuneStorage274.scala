/*
 * Keeps a per-world map from packed long positions to runes, plus four parallel int maps keyed by
 * the same positions, as a component registered under mica:runes274. readData can first wipe all
 * five maps, then loads entries only when the stored "c" value equals RuneStorage274.shift.
 * writeData groups positions by rune, leaves out EmptyRune, and writes one numbered set of keys
 * per rune.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.jdk.CollectionConverters.MapHasAsScala

private[mica] case class RuneStorage274(
	val world: World,
	val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
	val heap0: Long2IntMap = new Long2IntOpenHashMap,
	val heap1: Long2IntMap = new Long2IntOpenHashMap,
	val heap2: Long2IntMap = new Long2IntOpenHashMap,
	val heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
	// Lookups of absent positions return EmptyRune instead of null.
	contents.defaultReturnValue(EmptyRune)
	override type Concrete = RuneStorage274

	override final given ComponentKey[Concrete] = RuneStorage274.key

	override def readData(c: ReadView): Unit = {
		c.method_71433("m", true) && {
			contents.clear; heap0.clear; heap1.clear; heap2.clear; heap3.clear
			true
		} // Clear when asked
		// Any other value, including the -1 default when "c" is absent, loads nothing, though the
		// clear above may already have run.
		c.method_71425("c", -1L) match { // cap must match
			case RuneStorage274.shift =>
				(0L until RuneStorage274.shift).map { i =>
					val k = c.method_71425("k" + i, 0L)
					val v = c.method_71424("v" + i, 0)
					// The rune name is looked up by the stored value v, not by the loop index.
					val p = c.method_71428("p" + v, emptyRuneKey.toString)
					(i, k, v, p)
				}
					.foreach { case (_, k, _, p) =>
						val t = class_2960.method_12829(p)
						// Names that fail to parse come back as null and are skipped.
						Option(t).foreach { r =>
							contents.asScala.update(k, byHavingRegistry[Rune].method_63535(r))
						}
					}
			case _ => ()
		}
	}

	override def writeData(c: WriteView): Unit = {
		// Positions grouped by rune, empty runes left out
		val palette = contents.asScala.groupMap(_._2)(_._1).-(EmptyRune)
		// Numbers each rune's keys in the order the palette is iterated.
		var i = 0
		palette.foreach { case (k, v) =>
			val ns =
				registryFor[Rune]
					.method_10221(k)
			c.method_71469("274" + i, ns.method_12836)
			c.method_71469("p" + i, ns.method_12832)
			// Each packed position is split into two ints, stored in the "h" and "d" arrays.
			val (h, l) = v.map(unpackLong(_)).unzip[Int, Int]
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)
			// Heap values that come back null are written as 0.
			val (p1, p2) = v.map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
			c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
			c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
			c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
			i += 1
		}
	}

private[mica] object RuneStorage274:
	val shift : RuneShift = 274
	given key : ComponentKey[RuneStorage274] =
		ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes274"), classOf[RuneStorage274])
