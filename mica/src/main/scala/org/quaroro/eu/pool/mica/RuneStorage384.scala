/*
 * Holds a world-scoped map from long keys to Rune values plus four long-to-int side maps, and
 * moves them through read and write views. readData may clear all five maps, then loads 384
 * indexed entries only when the stored count matches shift. writeData groups keys by Rune into a
 * palette and writes each rune's id, split keys and side-map values under that palette index.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.storage.*
import net.minecraft.world.*
import org.ladysnake.cca.api.v3.component.*

import scala.collection.convert.ImplicitConversions.*

import Duck.{*, given}
import RuneShift.*

private[mica] case class RuneStorage384 (
	val world: World,
	val contents: Long2ObjectMap[Rune] = mkMap (),
	val heap0: Long2IntMap = Long2IntOpenHashMap (),
	val heap1: Long2IntMap = Long2IntOpenHashMap (),
	val heap2: Long2IntMap = Long2IntOpenHashMap (),
	val heap3: Long2IntMap = Long2IntOpenHashMap ()
) extends AbstractRuneStorage:
	override type Concrete = RuneStorage384
	// Lookups of absent keys yield EmptyRune instead of null.
	contents.defaultReturnValue (EmptyRune)
	
	override def readData (c: ReadView): Unit =
		// The flag defaults to true, so a view without it replaces all maps rather than merging
		// into them.
		if c.method_71433 ("m", true) then
			contents.clear ()
			heap0.clear ()
			heap1.clear ()
			heap2.clear ()
			heap3.clear ()
		
		// A missing count reads as -1, which skips loading.
		c.method_71425 ("c", -1) match
			case RuneStorage384.shift => //noinspection ScalaUnusedSymbol
				for
					(i, k, v, p) <- (0L until RuneStorage384.shift).map { i =>
						val k = c.method_71425 (s"k$i", 0L)
						val v = c.method_71424 (s"v$i", 0)
						// The id is looked up by value v, not index i, so entries with equal v
						// share one id.
						val p = c.method_71428 (s"p$v", emptyRuneKey.toString)
						(i, k, v, p)
					}
					// Option drops ids that fail to parse, so those entries are skipped.
					t <- Option (net.minecraft.class_2960.method_12829 (p))
				do
					contents (k) = byHavingRegistry[Rune].method_63535 (t)
			case _ => ()
	
	override def writeData (c: WriteView): Unit =
		// EmptyRune is removed, so default entries are never written; palette order sets index i
		// in every name below.
		val palette = contents.groupMap (_._2) (_._1) - EmptyRune
		var i = 0
		for (k, v) <- palette do
			val ns = registryFor[Rune].method_10221 (k)
			c.method_71469 (s"384$i", ns.method_12836 ())
			c.method_71469 (s"p$i", ns.method_12832 ())
			val (h, l) = v.map (unpackLong).unzip
			c.method_71473 (s"h$i", h.toArray)
			c.method_71473 (s"d$i", l.toArray)
			// Values follow the order of v, so position j in each x array matches key j.
			val (p1, p2) = v.map { e =>  ((heap0 (e), heap1 (e)), (heap2 (e), heap3 (e))) }.unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			c.method_71473 (s"x${i}0", x0.toArray.map {
				case null => 0
				case v => v.toInt
			})
			c.method_71473 (s"x${i}1", x1.toArray.map {
				case null => 0
				case v => v.toInt
			})
			c.method_71473 (s"x${i}2", x2.toArray.map {
				case null => 0
				case v => v.toInt
			})
			c.method_71473 (s"x${i}3", x3.toArray.map {
				case null => 0
				case v => v.toInt
			})
			i += 1
	
	override given ComponentKey[Concrete] = RuneStorage384.key

private[mica] object RuneStorage384:
	given key: ComponentKey[RuneStorage384] = ComponentRegistry.getOrCreate(net.minecraft.class_2960.method_60655 ("mica", "runes384"), classOf[RuneStorage384])
	
	val shift: RuneShift = 384
end RuneStorage384
