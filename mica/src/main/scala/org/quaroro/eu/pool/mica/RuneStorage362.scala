/*
 * Keeps a per-world map from long positions to runes, plus four long-to-int tables keyed the same
 * way, and saves it through Minecraft read and write views. writeData groups positions by rune
 * into a palette and writes, under keys suffixed with a palette index, each rune's identifier
 * parts, split positions and side values. readData may first clear all five maps, then loads
 * entries only when the stored "c" value equals shift.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.registry.Registry
import net.minecraft.storage.*
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage362:
	val shift: RuneShift.RuneShift = RuneShift(362)
	/**
	 * Component key registered as mica:runes362 for this class.
	 */
	final given key: ComponentKey[RuneStorage362] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes362"), classOf[RuneStorage362])
private[mica] case class RuneStorage362(
	world: World,
	contents: Long2ObjectMap[Rune] = Duck.mkMap(),
	heap0: Long2IntMap = Long2IntOpenHashMap(),
	heap1: Long2IntMap = Long2IntOpenHashMap(),
	heap2: Long2IntMap = Long2IntOpenHashMap(),
	heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
	// Absent positions read as EmptyRune, so an empty map means an all-empty world.
	contents.defaultReturnValue(EmptyRune)
	override type Concrete = RuneStorage362

	override def readData(c: ReadView): Unit =
		// The flag defaults to true, so a view without "m" clears the state before loading.
		if c.method_71433("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		val count = c.method_71425("c", -1L)
		count match
		// Stable-identifier pattern: matches only when "c" equals shift; any other value loads
		// nothing.
		case RuneStorage362.shift =>
			(0L until count).map(i =>
				val k = c.method_71425("k" + i, 0L)
				val v = c.method_71424("v" + i, 0)
				val p = c.method_71428("p" + v, emptyRuneKey.toString)
				(i, k, v, p)
			).foreach({ case (i, k, v, p) =>
				val t = Identifier.method_12829(p)
				// An unparsable identifier string is null here, so its entry is skipped.
				for r <- Option(t)
				do contents(k) = summon[Registry[Rune]].method_63535(r)
			})
		case _ => ()

	override def writeData(c: WriteView): Unit =
		// positions grouped by rune, empty runes left out
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		// Palette index that ties each rune's keys together.
		var i = 0
		palette.foreach({ case (k, v) =>
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469("362" + i, ns.method_12836)
			c.method_71469("p" + i, ns.method_12832)

			val (h, l) = v.map(unpackLong).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)

			// A position missing from a heap map yields that map's default return value.
			val (p1, p2) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
			i += 1
		})

	final override given ComponentKey[Concrete] = RuneStorage362.key
