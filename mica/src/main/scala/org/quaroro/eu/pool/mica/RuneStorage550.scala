/*
 * Keeps a world-bound map from long keys to runes, plus four long-to-int maps keyed the same way,
 * as a saved component. Reading rebuilds only the rune map, and only when the stored layout tag
 * equals shift. Writing emits one numbered block per distinct rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

//noinspection UnstableApiUsage
private[mica] case class RuneStorage550(override val world: World,
                                        override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        override val heap0: Long2IntMap = Long2IntOpenHashMap(),
                                        override val heap1: Long2IntMap = Long2IntOpenHashMap(),
                                        override val heap2: Long2IntMap = Long2IntOpenHashMap(),
                                        override val heap3: Long2IntMap = Long2IntOpenHashMap(),
                                       ) extends AbstractRuneStorage {
	// Lookups of absent keys yield EmptyRune instead of null.
	contents.defaultReturnValue(EmptyRune)
	override type Concrete = RuneStorage550
	final override lazy given ComponentKey[Concrete] = RuneStorage550.key
	//noinspection ScalaUnusedSymbol,ScalaWeakerAccess
	override def readData(c: ReadView): Unit = {
		// When "m" reads true (its default), all five maps are cleared, so the read replaces
		// rather than merges.
		if (c.method_71433("m", true)) {
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		}
		// only the 550 layout is understood; anything else is ignored
		(c.method_71425("c", -1): @unchecked) match {
			// Any other tag, including the -1 fallback, leaves contents untouched.
			case RuneStorage550.shift =>
				for {
					i <- 0L until RuneStorage550.shift
					k = c.method_71425("k" + i, 0)
					v = c.method_71424("v" + i, 0)
					// The palette string is found through v, so several keys may share one entry.
					p = c.method_71428("p" + v, emptyRuneKey.toString)
					// Option drops a null parse result, so that key is skipped.
					t <- Option(class_2960.method_12829(p))
				} contents(k) = byHavingRegistry[Rune] method_63535 t
			case _ => ()
		}
	}
	//noinspection ScalaExtractStringToBundle
	//noinspection ScalaUnusedSymbol,ScalaWeakerAccess
	override def writeData(c: WriteView): Unit = {
		// Inverts contents to rune → keys, e.g. {1→A, 2→A, 3→B} gives A→[1,2], B→[3]. EmptyRune is
		// dropped.
		val palette = this.contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		palette.foreach({ (k, v) =>
			val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
			c.method_71469("550" + i, ns.method_12836)
			c.method_71469("p" + i, ns.method_12832)
			// h and d keep v's order, so index j of each array describes the same key.
			val (h, l) = v.map(unpackLong).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)
			// Side-map values are fetched in v's order too, keeping the x arrays aligned with h
			// and d.
			val (p1, p2) = v.map: x =>
				((heap0(x), heap1(x)), (heap2(x), heap3(x)))
			.unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			c.method_71473("x" + i + "0", x0.toArray.map({ case null => 0; case x => x }))
			c.method_71473("x" + i + "1", x1.toArray.map({ case null => 0; case x => x }))
			c.method_71473("x" + i + "2", x2.toArray.map({ case null => 0; case x => x }))
			c.method_71473("x" + i + "3", x3.toArray.map({ case null => 0; case x => x }))
			i += 1
		})
	}
}
private[mica] object RuneStorage550 {
	val shift: RuneShift.RuneShift = RuneShift(550)
	//noinspection ScalaWeakerAccess
	lazy given key: ComponentKey[RuneStorage550] =
		// Returns the component key registered as "mica:runes550".
		ComponentRegistry getOrCreate(class_2960.method_60655("mica", "runes550"), classOf[RuneStorage550])
}
