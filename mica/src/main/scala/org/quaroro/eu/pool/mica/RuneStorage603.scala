/*
 * Keeps a per-world map from packed long keys to runes, with four int tables keyed the same way,
 * and moves it to and from a saved view. readData may first clear everything, then, only when the
 * stored count equals 603, reads 603 key/index pairs and resolves each index's palette string to a
 * registry rune. writeData groups keys by rune, skips the empty rune, and writes, per rune, its
 * identifier parts, split keys and the four table values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960 as ResourceLocation
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import RuneShift.RuneShift

private[mica]
case class RuneStorage603(
	world: World,
	contents: Long2ObjectMap[Rune] = Duck.mkMap(),
	heap0: Long2IntMap = new Long2IntOpenHashMap,
	heap1: Long2IntMap = new Long2IntOpenHashMap,
	heap2: Long2IntMap = new Long2IntOpenHashMap,
	heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:

	// Lookups of absent keys return EmptyRune rather than null.
	contents.defaultReturnValue(EmptyRune)

	override type Concrete = RuneStorage603

	final override lazy given ComponentKey[Concrete] = RuneStorage603.key

	override def readData(c: ReadView): Unit =
		// The flag defaults to true, so a view without it clears all five maps before any entries
		// are loaded.
		if c.method_71433("m", true) then {
			this.contents.clear()
			this.heap0.clear()
			this.heap1.clear()
			this.heap2.clear()
			this.heap3.clear()
		}
		// Only the 603-entry layout is understood; any other count is ignored
		c.method_71425("c", -1L) match
			case RuneStorage603.shift =>
				(for
					i <- 0L until RuneStorage603.shift
					k = c.method_71425(s"k$i", 0L)
					v = c.method_71424(s"v$i", 0)
					p = c.method_71428(s"p$v", emptyRuneKey.toString)
				yield
					(i, k, v, p)
				).foreach { case (i, k, v, p) =>
					// Option turns a null parse result into a skipped entry, leaving that key
					// unchanged.
					Option(ResourceLocation.method_12829(p)).foreach { r =>
						this.contents(k) = byHavingRegistry[Rune].method_63535(r)
					}
				}
			case _ => ()

	override def writeData(c: WriteView): Unit =
		val palette: Map[Rune, collection.mutable.Iterable[java.lang.Long]] =
			// Every key is collected under its rune; EmptyRune entries are removed so they are
			// never written.
			this.contents.groupMap(_._2)(_._1) - EmptyRune
		// Gives each rune its own suffix, shared by all names written for it.
		var i = 0
		palette.foreach { case (k, v) =>
			val ns = registryFor[Rune].method_10221(k)
			c.method_71469(s"603$i", ns.method_12836)
			c.method_71469(s"p$i", ns.method_12832)
			val (h, l) = v.map(unpackLong).unzip
			c.method_71473(s"h$i", h.toArray)
			c.method_71473(s"d$i", l.toArray)
			// Keys missing from a heap map read back as that map's default value, 0 unless
			// changed.
			val (x0, x1) = v.map { x =>
				((this.heap0(x), this.heap1(x)), (this.heap2(x), this.heap3(x)))
			}.unzip
			val (x00, x01) = x0.unzip
			val (x10, x11) = x1.unzip
			c.method_71473(s"x${i}0", x00.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}1", x01.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}2", x10.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x${i}3", x11.toArray.map(_.asInstanceOf[Int]))
			i += 1
		}
end RuneStorage603

private[mica] object RuneStorage603:

	/**
	 * The count that readData compares with the stored c value.
	 */
	val shift: RuneShift = 603

	final lazy given key: ComponentKey[RuneStorage603] =
		ComponentRegistry.getOrCreate(
			ResourceLocation.method_60655("mica", "runes603"),
			classOf[RuneStorage603],
		)

end RuneStorage603
