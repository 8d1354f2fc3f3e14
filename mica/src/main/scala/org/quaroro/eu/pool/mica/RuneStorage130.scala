/*
 * Keeps a per-world map from packed long positions to runes, plus four parallel int maps keyed by
 * the same positions, and moves them through the game's save views. On reading, the maps may be
 * cleared first, and entries are loaded only when the stored "c" value matches the companion's
 * shift. Writing groups positions by rune into a palette and emits, for each entry, the rune's id,
 * the unpacked positions and the four heap values. The companion supplies the component key used
 * as the given instance.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.registry.Registry
import net.minecraft.util.Identifier

import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private[mica] case class RuneStorage130(world: net.minecraft.world.World, val contents: Long2ObjectMap[Rune] = Duck.mkMap(), val heap0: Long2IntMap = Long2IntOpenHashMap(), val heap1: Long2IntMap = Long2IntOpenHashMap(), val heap2: Long2IntMap = Long2IntOpenHashMap(), val heap3: Long2IntMap = Long2IntOpenHashMap()) extends AbstractRuneStorage:
	override type Concrete = RuneStorage130

	// Positions with no entry read as EmptyRune, which writeData leaves out of the palette.
	contents.defaultReturnValue(EmptyRune)

	final override given ComponentKey[Concrete] = RuneStorage130.key

	override def readData(c: ReadView): Unit = {
		// The "m" flag defaults to true, so when it is absent all five maps are emptied before
		// loading.
		if c.method_71433("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()

		// With the default of -1 the stable-identifier pattern fails, and nothing is loaded.
		c.method_71425("c", -1L) match
			case RuneStorage130.shift =>
				import scala.language.unsafeNulls

				for
					i <- 0L until RuneStorage130.shift
					k  = c.method_71425(s"k$i", 0L)
					v  = c.method_71424(s"v$i", 0)
					// The palette string is looked up by the value v, not by i; when it is
					// missing, the empty rune's key is used.
					p  = c.method_71428(s"p$v", emptyRuneKey.toString)
					// Option turns a null parse result into no entry, so unparsable ids are
					// skipped.
					r <- Option(Identifier.method_12829(p))
				do contents(k) = summon[Registry[Rune]].method_63535(r)
			case _ => ()
	}

	override def writeData(c: WriteView): Unit =
		// For example, {1→A, 2→A, 3→EmptyRune} gives {A→[1, 2]}.
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0

		// Per palette entry: rune id, unpacked positions and the four heap values of each position
		for (k, v) <- palette do
			val ns = registryFor[Rune].method_10221(k)

			c.method_71469(s"130$i", ns.method_12836())
			c.method_71469(s"p$i", ns.method_12832())

			// Each packed position is split into two parts, kept in the parallel arrays h and d.
			val (h, l) = v.map(unpackLong).unzip

			c.method_71473(s"h$i"   , h.toArray)
			c.method_71473(s"d$i"   , l.toArray)

			// fastutil maps return 0 for missing keys, so positions absent from a heap write 0.
			val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x01, x11) = p1.unzip
			val (x21, x31) = p2.unzip

			c.method_71473(s"x$i" + 0, x01.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x$i" + 1, x11.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x$i" + 2, x21.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x$i" + 3, x31.toArray.map(_.asInstanceOf[Int]))

			// i numbers the palette entries, giving each one its own key suffix.
			i += 1
end RuneStorage130

private[mica] object RuneStorage130 {
	val shift: RuneShift.RuneShift = RuneShift(130)

	given key: ComponentKey[RuneStorage130] =
		ComponentRegistry.getOrCreate[RuneStorage130](Identifier.method_60655("mica", "runes130"), classOf[RuneStorage130])
}
