/*
 * Keeps a per-world map from packed long positions to runes, plus four int maps keyed by the same
 * positions, and saves it to and loads it from Minecraft storage views. On save, positions are
 * grouped by rune, and each rune writes its identifier, its unpacked positions and the four int
 * values per position as parallel arrays. On load, the "m" flag decides whether existing maps are
 * cleared first, and entries are read only when the stored count equals the shift of 46.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.jdk.CollectionConverters.*
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

private[mica] case class RuneStorage46(val world: net.minecraft.world.World,
	val contents  : Long2ObjectMap[Rune] = Duck.mkMap(),
	val heap0: Long2IntMap = new Long2IntOpenHashMap(),
	val heap1: Long2IntMap = new Long2IntOpenHashMap(),
	val heap2: Long2IntMap = new Long2IntOpenHashMap(),
	val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
	import RuneStorage46.*
	// Absent positions look up as EmptyRune, not null, which is why writeData drops EmptyRune from
	// its palette.
	contents.defaultReturnValue(EmptyRune)
	override type Concrete = RuneStorage46
	override given ComponentKey[Concrete] = RuneStorage46.key

	override def readData(c: net.minecraft.storage.ReadView): Unit =
		// The flag defaults to true, so a view without "m" replaces all five maps rather than
		// merging into them.
		if c method_71433 ("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		// "c" holds the entry count, which must equal this storage's shift
		(c method_71425 ("c", -1)) match
		// A stored count of 46 reads entries 0 to 45; any other value, including the missing
		// default of -1, loads nothing.
		case RuneStorage46.shift => for {
			i <- 0L until RuneStorage46.shift
			k = c method_71425 ("k"+i, 0)
			v = c method_71424 ("v"+i, 0)
			p = c method_71428 ("p"+v, emptyRuneKey.toString)
			t = net.minecraft.util.Identifier.method_12829(p)
			// Option drops a null identifier, so an unparseable id leaves that position unchanged.
			r <- Option(t)
		} do contents.asScala(k) = byHavingRegistry[Rune] method_63535 r
		case _ => ()

	override def writeData(c: net.minecraft.storage.WriteView): Unit =
		// positions grouped by the rune stored at them
		val palette = (contents.asScala.groupMap(_._2)(_._1)) - EmptyRune
		var i = 0
		// Each distinct rune gets index i in palette iteration order, and all arrays for that rune
		// share the same suffix.
		palette foreach ((k,v) =>
			val ns = registryFor(byHavingRegistry[Rune]) method_10221 k
			c.method_71469("46"+i, ns.method_12836)
			c.method_71469("p"+i, ns.method_12832)
			val (h, l) = (v map unpackLong).unzip
			c.method_71473("h"+i, h.toArray)
			c.method_71473("d"+i, l.toArray)
			val (p1, p2) = (v map (x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))).unzip
			val (x0,x1) = p1.unzip
			val (x2,x3) = p2.unzip
			c.method_71473("x"+i+"0", x0.toArray map (_.asInstanceOf[Int]))
			c.method_71473("x"+i+"1", x1.toArray map (_.asInstanceOf[Int]))
			c.method_71473("x"+i+"2", x2.toArray map (_.asInstanceOf[Int]))
			c.method_71473("x"+i+"3", x3.toArray map (_.asInstanceOf[Int]))
			i += 1
		)

private[mica] object RuneStorage46:
	import RuneShift.*
	val shift: RuneShift = 46
	given key: ComponentKey[RuneStorage46] = ComponentRegistry.getOrCreate(net.minecraft.util.Identifier.method_60655("mica", "runes46"), classOf[RuneStorage46])
