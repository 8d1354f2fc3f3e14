/*
 * A component that holds runes keyed by Long positions in a world, plus four Long-to-Int side
 * maps, and moves them to and from a data container. readData optionally clears every map, then
 * restores runes only when the container's "c" value equals the 675 shift. writeData groups
 * positions by rune and writes one numbered block per distinct rune. The block keys it writes
 * differ from the keys readData reads.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

import RuneShift.RuneShift

private[mica] case class RuneStorage675(
	world: class_1937,
	override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
	override val heap0: Long2IntMap = new Long2IntOpenHashMap,
	override val heap1: Long2IntMap = new Long2IntOpenHashMap,
	override val heap2: Long2IntMap = new Long2IntOpenHashMap,
	override val heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
	// Lookups of absent positions yield EmptyRune rather than null.
	contents.defaultReturnValue(EmptyRune)
	override type Concrete = RuneStorage675
	override given ComponentKey[Concrete] = RuneStorage675.key
	override def readData(c: class_11368): Unit =
		// The "m" flag defaults to true, so a container without it wipes all five maps first.
		if c.method_71433("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		// The default of -1 can never equal 675, so a container without "c" adds no runes.
		c.method_71425("c", -1L) match {
			case RuneStorage675.shift =>
				for
					(i, k, v, p) <- (0L until RuneStorage675.shift).map { i =>
						val k = c.method_71425(s"k$i", 0L)
						val v = c.method_71424(s"v$i", 0)
						val p = c.method_71428(s"p$v", emptyRuneKey.toString())
						(i, k, v, p)
					}
					// Option drops any id string that method_12829 returns null for.
					r <- Option(class_2960.method_12829(p))
				do
					contents.update(k, byHavingRegistry[Rune](using summon).method_63535(r))
			case _ => ()
		}
	override def writeData(c: class_11372): Unit =
		// rune -> packed positions holding it
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		palette.foreach { (k, v) =>
			val ns = registryFor(using byHavingRegistry[Rune]).method_10221(k)
			c.method_71469(s"675$i", ns.method_12836())
			c.method_71469(s"p$i", ns.method_12832())
			// For a rune at two positions, h and d each get two entries, in the same order.
			val (h, l) = v.map(unpackLong).unzip
			c.method_71473(s"h$i", h.toArray)
			c.method_71473(s"d$i", l.toArray)
			// Any position missing from a heap map reads as that map's default Int.
			val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			c.method_71473(s"x$i" + 0, x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x$i" + 1, x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x$i" + 2, x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473(s"x$i" + 3, x3.toArray.map(_.asInstanceOf[Int]))
			i += 1
		}

private[mica] object RuneStorage675:
	val shift: RuneShift = 675
	given key: ComponentKey[RuneStorage675] = ComponentRegistry.getOrCreate(
		class_2960.method_60655("mica", "runes675"),
		classOf[RuneStorage675]
	)
