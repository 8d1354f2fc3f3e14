/*
 * Keeps a per-world map from long keys to Rune values, alongside four long-to-int maps, as a
 * component registered under one fixed key. readData can clear every map, then loads entries only
 * when the stored count "c" equals shift, resolving each stored identifier through the Rune
 * registry. writeData groups keys by rune and writes, for each rune, its namespace and path, the
 * split keys and the four per-key ints.
 */
package org.quaroro.eu.pool.mica

import RuneShift.*

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import net.minecraft.class_2385
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.jdk.CollectionConverters.*

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

private[mica] case class RuneStorage522(world: World,
	 contents: Long2ObjectMap[Rune] = Duck.mkMap(),
	   heap0: Long2IntMap = Long2IntOpenHashMap(),
	   heap1: Long2IntMap = Long2IntOpenHashMap(),
	   heap2: Long2IntMap = Long2IntOpenHashMap(),
	   heap3: Long2IntMap = Long2IntOpenHashMap()
	) extends AbstractRuneStorage:

	import RuneStorage522.given

	override type Concrete = RuneStorage522
	override given ComponentKey[Concrete] = RuneStorage522.key
	// With this fastutil default, a lookup of an absent key yields EmptyRune instead of null.
	contents.defaultReturnValue(EmptyRune)

	override def readData(c: ReadView): Unit =

		if c.method_71433("m", true) then
			contents.clear
			heap0.clear; heap1.clear; heap2.clear; heap3.clear;

		// any other stored count is ignored
		c.method_71425("c", -1L) match
			case RuneStorage522.shift =>

				// All entries are read before any is applied; the path is looked up by "p" plus
				// the value v, not by i.
				val ls = for i <- 0L until RuneStorage522.shift yield
					val k = c.method_71425(s"k$i", 0)
					val v = c.method_71424(s"v$i", 0)
					val p = c.method_71428(s"p$v", emptyRuneKey.toString)
					(i, k, v, p)

				for (i, k, v, p) <- ls do
					val t = class_2960.method_12829(p)
					Option(t) foreach: r => // it's null sometimes...
						contents.asScala(k) = summon[class_2385[Rune]].method_63535(r)
			case _ => ()

	override def writeData(c: WriteView): Unit =

		// Keys are grouped by rune with EmptyRune dropped, e.g. {1→A, 2→A, 3→B} becomes A→[1,2],
		// B→[3].
		val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
		var i = 0; for (k, v) <- palette do
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469(s"522$i", ns.method_12836)
			c.method_71469(s"p$i", ns.method_12832)

			val (h, l) = v.map(unpackLong).unzip
			c.method_71473(s"h$i", h.toArray)
			c.method_71473(s"d$i", l.toArray)

			// Every array follows v's key order, so index j in each refers to one key.
			val (p1, p2) = v.map: x =>
				(heap0(x), heap1(x)) -> (heap2(x), heap3(x))
			.unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x))
			c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x))
			c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x))
			c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x))

			i += 1

private[mica] object RuneStorage522:
	val shift: RuneShift = 522
	/**
	 * Identifier mica:runes522, created on first lookup.
	 */
	given key: ComponentKey[RuneStorage522] =
		ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes522"), classOf[RuneStorage522])
