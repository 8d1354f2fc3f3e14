/*
 * Keeps a map from long keys to Rune values, plus four long-to-int tables, as an auto-synced
 * component tied to a world. Writing groups entries by rune into a palette, and each palette index
 * gets its own set of tags. Those tags hold the rune's identifier, its keys split into two int
 * arrays and four matching arrays of heap values. Reading may first clear every map. It rebuilds
 * contents only when the stored count equals the shift.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import scala.language.implicitConversions

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import org.ladysnake.cca.api.v3.component.sync.AutoSyncedComponent
import org.ladysnake.cca.api.v3.component.sync.PlayerSyncPredicate

import net.minecraft.class_1937
import net.minecraft.class_2960

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372

private[mica] object RuneStorage479 {
    val shift: RuneShift.RuneShift = RuneShift(479)

    lazy final given key: ComponentKey[RuneStorage479] =
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes479"), classOf[RuneStorage479])
}

private[mica] case class RuneStorage479 (
	override val world : class_1937,
			 val contents : Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
	override val heap0: Long2IntMap = new Long2IntOpenHashMap,
	override val heap1: Long2IntMap = new Long2IntOpenHashMap,
	override val heap2: Long2IntMap = new Long2IntOpenHashMap,
	override val heap3: Long2IntMap = new Long2IntOpenHashMap
) 
extends AbstractRuneStorage,
		PlayerSyncPredicate,
		AutoSyncedComponent {
	// Keys that are absent read back as EmptyRune instead of null, and writeData drops EmptyRune
	// from its palette.
	contents.defaultReturnValue(EmptyRune)

	override type Concrete = RuneStorage479
	final override lazy given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage479.key

	override def readData(c: class_11368): Unit = {
		// The flag defaults to true, so a missing "m" replaces all data, while false merges
		// entries onto the existing ones.
		if (c.method_71433("m", true)) {
			contents.clear
			heap0.clear; heap1.clear; heap2.clear; heap3.clear
		}
		// A missing "c" yields -1, so nothing is loaded unless the stored count matches the shift.
		c.method_71425("c", -1) match {
			case RuneStorage479.shift => for (t <- 0L until RuneStorage479.shift;
						k = c.method_71425("k"+t, 0);
						v = c.method_71424("v"+t, 0);
						p = c.method_71428("p"+v, emptyRuneKey.toString))
					// Option skips a null parse result, leaving that key unchanged.
					Option(class_2960.method_12829(p)).foreach(r => 
						contents.update(k, byHavingRegistry[Rune].method_63535(r)))
			// todo read heaps
			case _ => ()
		}
	}
  
	override def writeData(c: class_11372): Unit = {
		// Inverts contents to rune-to-keys, for example {1->A, 2->A, 3->EmptyRune} gives
		// {A->[1,2]}.
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i: Int = 0
		for ((k, v) <- palette) {
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469("479"+i, ns.method_12836)
			c.method_71469("p"+i, ns.method_12832)
				// Each key is split into a pair, so h and d stay in the same order as v.
				val (h, l) = v.map(unpackLong).unzip
			c.method_71473("h"+i, h.toArray)
			c.method_71473("d"+i, l.toArray)

			// Heap values are read in key order, so each x array lines up with h and d.
			val (p1, p2) = v.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			// absent heap entries come back as null and are stored as 0
			c.method_71473("x"+i+"0", x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x"+i+"1", x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x"+i+"2", x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x"+i+"3", x3.toArray.map(_.asInstanceOf[Int]))

			i += 1
		}
	}
}
