/*
 * Keeps, for one world, a map from long keys to Rune values and four long-to-int maps, and stores
 * them through Minecraft read and write views under a component key built from shift 77. readData
 * optionally clears every map, stops unless the stored "c" equals shift, then fills contents from
 * palette names. writeData groups keys by Rune, leaving out EmptyRune, and writes each group's
 * name parts, split keys and heap values under a running group index.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.registry.MutableRegistry
import net.minecraft.storage.{ ReadView, WriteView }
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ ComponentKey, ComponentRegistry }
import it.unimi.dsi.fastutil.longs.{ Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap }

import Duck.{ *, given }

private[mica] case class RuneStorage77(
    world: World,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
)
extends AbstractRuneStorage:
	// Absent keys read as EmptyRune, not null.
	contents.defaultReturnValue(EmptyRune)
	override type Concrete = RuneStorage77
	final override given ComponentKey[Concrete] = RuneStorage77.key
	import RuneStorage77.shift
	override def readData(c: ReadView): Unit = {
		// With no "m" entry the default is true, so the maps are cleared; a stored false keeps old
		// entries and merges into them.
		if c.method_71433("m", true) // CLEAN-SLATE
		then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		// A missing "c" gives -1, and any value other than shift stops the read in the match
		// below.
		val count = c.method_71425("c", -1)
		// only data written with this shift is accepted
		count match {case `shift` => case _ => return}
	  // i->k->v
		0L
		.until(shift)
		.map(i => { // iterasi tiap Slot
			val k = c.method_71425("k" + i, 0) // Slot
			val v = c.method_71424("v" + i, 0) // Index
			val p = c.method_71428("p" + v, emptyRuneKey.toString) // Palette
			(i, k, v, p)
		})
		.foreach((i, k, v, p) => {
			Identifier
				.method_12829(p)
			match {
			// An unparsable name gives null, and that slot is skipped.
			case null => 
			case r =>
				contents(k) = summon[MutableRegistry[Rune]].method_63535(r)
			}
		})
	}
	override def writeData(c: WriteView): Unit = {
		val palette =
			contents
			.groupMap(_._2)(_._1) // BALIK/reverse
			- EmptyRune
		// Each distinct Rune takes the next suffix, so two Runes write under "0" and "1".
		var i = 0
		palette
		.foreach((k, v) => { // palette-based
			val ns = registryFor[Rune].method_10221(k)
			c .method_71469(shift + i.toString, ns.method_12836()) // NAMESPACE
			c .method_71469("p"+ i.toString, ns.method_12832()) // PATH
			val (h,l) =
				v
				.map(unpackLong(_))
				.unzip
			c .method_71473("h"+ i.toString, h.toArray)
			c .method_71473("d"+ i.toString, l.toArray)
			val (p1, p2) = 
				v
				.map(x=> ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
				.unzip
			val (x0,x1) = p1.unzip
			val (x2,x3) = p2.unzip
			c .method_71473("x"+i.toString+"0", x0.toArray.map(_.asInstanceOf[Int]))
			c .method_71473("x"+i.toString+"1", x1.toArray.map(_.asInstanceOf[Int]))
			c .method_71473("x"+i.toString+"2", x2.toArray.map(_.asInstanceOf[Int]))
			c .method_71473("x"+i.toString+"3", x3.toArray.map(_.asInstanceOf[Int]))
			i = i+1
		})
	}

private[mica] object RuneStorage77:
	val shift: RuneShift.RuneShift = 77
	/**
	 * The identifier here is "mica:runes77".
	 */
	given key :ComponentKey[RuneStorage77] =
		ComponentRegistry
		.getOrCreate(
			 Identifier.method_60655("mica", s"runes$shift"),
			 classOf[RuneStorage77]
		)
