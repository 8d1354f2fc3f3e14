/*
 * Saves and loads a world component that maps long keys to runes, alongside four long-to-int maps
 * that hold extra integers per key. writeData groups keys by rune and writes, under index-numbered
 * names, each rune's identifier, its keys split by unpackLong, and the four heap values for those
 * keys. readData clears all maps when flag m is set. It then rebuilds contents from k/v/p entries,
 * but only when count c equals 478.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.*

private[mica] object RuneStorage478 {
  given key: ComponentKey[RuneStorage478] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes478"), classOf[RuneStorage478])

  val shift: RuneShift = 478
}

private[mica] case class RuneStorage478
  (world: World,
   contents: Long2ObjectMap[Rune] = Duck.mkMap(),
   heap0: Long2IntMap = new Long2IntOpenHashMap,
   heap1: Long2IntMap = new Long2IntOpenHashMap,
   heap2: Long2IntMap = new Long2IntOpenHashMap,
   heap3: Long2IntMap = new Long2IntOpenHashMap)
extends AbstractRuneStorage:

	{
		// Absent keys read as EmptyRune, not null; writeData drops the EmptyRune group, so keys
		// mapped to it are never written.
		contents defaultReturnValue EmptyRune
	}

	override type Concrete = RuneStorage478
	final override given ComponentKey[Concrete] = RuneStorage478.key

	override def readData(c: ReadView): Unit =
		// Flag m defaults to true, so data without it replaces all state rather than merging into
		// it.
		if c.method_71433("m", true) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		
		// Any count other than 478, including the -1 default, loads nothing.
		c.method_71425("c", -1) match
			case RuneStorage478.shift => 
				val entries = 
					for i <- 0L until RuneStorage478.shift
					yield
						val k = c.method_71425(s"k$i", 0)
						val v = c.method_71424(s"v$i", 0)
						val p = c.method_71428(s"p$v", emptyRuneKey.toString)
						(i, k, v, p)
				entries foreach { case (i, k, v, p) =>
					val t = Identifier.method_12829(p)
					// An unparsable identifier yields null, which Option skips.
					Option(t) foreach (r => contents.update(k, byHavingRegistry[Rune].method_63535(r)))
				}
			case _ => ()
			
	
	override def writeData(c: WriteView): Unit =
		// Inverts contents into rune to keys, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}.
		val palette = contents.groupMap (_._2) (_._1) removed EmptyRune
		var i = 0
		palette foreach { (k, v) =>
			val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)

			c.method_71469("478" + i, ns.method_12836)
			c.method_71469(s"p$i", ns.method_12832)
			val (h, l) = v.map(unpackLong).unzip
			c.method_71473(s"h$i", h.toArray)
			c.method_71473(s"d$i", l.toArray)
			// Heap values follow the order of v, so position j in the h, d and x arrays always
			// describes the same key.
			val (p1, p2) = v.map (x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			// missing heap entries come back as null and unbox to 0
			val (x0, x1) = p1.unzip match { case (x, y) => (x.toArray.map(_.asInstanceOf[Int]), y.toArray.map(_.asInstanceOf[Int])) }
			val (x2, x3) = p2.unzip match { case (x, y) => (x.toArray.map(_.asInstanceOf[Int]), y.toArray.map(_.asInstanceOf[Int])) }
			c.method_71473("x" + i + "0", x0)
			c.method_71473("x" + i + "1", x1)
			c.method_71473("x" + i + "2", x2)
			c.method_71473("x" + i + "3", x3)
			i += 1
		}
