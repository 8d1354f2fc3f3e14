/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side tables, and moves them
 * to and from saved data. Reading may clear all five maps, then fills the rune map. Writing groups
 * keys by rune and emits each rune's id, its split keys and its side-table columns.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift
import Defs.*

import scala.language.implicitConversions
import scala.collection.convert.ImplicitConversions.*

import net.minecraft
import minecraft.class_2960
import minecraft.storage.{ReadView,WriteView}
import minecraft.world.World

import org.ladysnake.cca.api.v3.component.{ComponentKey,ComponentRegistry}

import it.unimi.dsi.fastutil
import fastutil.longs.{Long2IntMap,Long2ObjectMap}

private[mica] object RuneStorage483:
	val shift: RuneShift = 483
	final lazy given key: ComponentKey[RuneStorage483] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes483"), classOf[RuneStorage483])

private[mica] case class RuneStorage483(
	world: World,
	contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
	heap0: Long2IntMap = new fastutil.longs.Long2IntOpenHashMap(),
	heap1: Long2IntMap = new fastutil.longs.Long2IntOpenHashMap(),
	heap2: Long2IntMap = new fastutil.longs.Long2IntOpenHashMap(),
	heap3: Long2IntMap = new fastutil.longs.Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
	override type Concrete = RuneStorage483
	// Looking up an absent key returns EmptyRune instead of null.
	contents.defaultReturnValue(EmptyRune)
	final override lazy given ComponentKey[Concrete] = RuneStorage483.key
	override def readData(c: ReadView): Unit =
		// The flag defaults to true, so data without it clears every map before loading.
		if(c.method_71433("m", true)) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		val count = c.method_71425("c", -1)
		count match
			// Only a count equal to 483 is loaded. Any other value, including the -1 default,
			// leaves the maps unchanged.
			case RuneStorage483.shift =>
				for
					i <- 0L until count
					k = c.method_71425(s"k${i}", 0)
					v = c.method_71424(s"v${i}", 0)
					p = c.method_71428(s"p${v}", emptyRuneKey.toString)
				do
					// Option absorbs a null from an unparseable id, so that entry is skipped.
					Option(class_2960.method_12829(p)).foreach(r => contents(k) = registryFor[Rune].method_63535(r))
			case _ => ()
	override def writeData(c: WriteView): Unit =
		// Inverts the map to rune -> keys. For example, {1->A, 2->A, 3->B} yields A->[1,2] and
		// B->[3], and each rune gets the next i.
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		for (k,v) <- palette do
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469(s"483${i}", ns.method_12836)
			c.method_71469(s"p${i}", ns.method_12832)
			val (h, l) = v.map(unpackLong(_)).unzip
			c.method_71473(s"h${i}", h.toArray)
			c.method_71473(s"d${i}", l.toArray)
			// The side-table columns follow v's key order, so index j in every array belongs to
			// the same key. Absent keys give 0.
			val (p1, p2) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			c.method_71473(s"x${i}0", x0.toArray.map(x => x.asInstanceOf[Int]))
			c.method_71473(s"x${i}1", x1.toArray.map(x => x.asInstanceOf[Int]))
			c.method_71473(s"x${i}2", x2.toArray.map(x => x.asInstanceOf[Int]))
			c.method_71473(s"x${i}3", x3.toArray.map(x => x.asInstanceOf[Int]))
			i += 1
