/*
 * Keeps a per-world component mapping long keys to runes, plus four long-to-int side maps, and
 * saves and loads them through read and write views. Writing groups keys by rune into a palette
 * and stores each group's split keys and side-map values as parallel arrays. Reading optionally
 * clears all five maps first, then fills the rune map only when the stored "c" value equals the
 * shared shift.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.util.Identifier
import net.minecraft.world.World
import net.minecraft.storage.{ ReadView, WriteView }

import scala.collection.convert.ImplicitConversions.given

import it.unimi.dsi.fastutil.longs.{
  Long2IntOpenHashMap,
  Long2IntMap,
  Long2ObjectMap
}

private[mica] case class RuneStorage723(world: World,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = Long2IntOpenHashMap(),
                                       ) extends AbstractRuneStorage:
	// Absent keys read as EmptyRune, which writeData then leaves out of the palette.
	contents.defaultReturnValue(EmptyRune)
	override type Concrete = RuneStorage723

	override def readData(c: ReadView): Unit =
		// Only when the "m" lookup, defaulting to true, yields true are all five maps emptied
		// before loading.
		if(c.method_71433("m",true)) then
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()

		// A missing "c" gives -1, which falls to the no-op case, so nothing is loaded.
		c.method_71425("c",-1) match {
			case RuneStorage723.shift =>
				for(
					i <- 0L until RuneStorage723.shift;
					k = c.method_71425("k"+i,0);
					v = c.method_71424("v"+i,0);
					p = c.method_71428("p"+v,emptyRuneKey.toString);
					t <- Option(Identifier method_12829 p)
				) contents(k) = byHavingRegistry[Rune] method_63535 t
			case _ => ()
		}

	override def writeData(c: WriteView): Unit =
		// Each distinct non-empty rune becomes one palette entry holding all its keys; entry i is
		// written under suffix i.
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		for((k,v) <- palette) {
			val ns = registryFor(byHavingRegistry[Rune]) method_10221 k
			c.method_71469("723"+i, ns.method_12836)
			c.method_71469("p"+i, ns.method_12832)

			// Each key is split into two parts, stored as two arrays in the same order as the
			// keys.
			val (h, l) = v.map(unpackLong(_)).unzip
			c.method_71473("h"+i, h.toArray)
			c.method_71473("d"+i, l.toArray)

			// The four side-map values for each key are read in that same key order, so index j of
			// every array describes one key.
			val (p1, p2) = v.map(x => ((heap0.apply(x), heap1.apply(x)), (heap2.apply(x), heap3.apply(x)))).unzip
			val (x0, x1) = p1.unzip
			val (x2, x3) = p2.unzip
			// a missing (null) entry is written as 0
			c.method_71473("x"+i+"0", x0.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x"+i+"1", x1.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x"+i+"2", x2.toArray.map(_.asInstanceOf[Int]))
			c.method_71473("x"+i+"3", x3.toArray.map(_.asInstanceOf[Int]))

			i = i + 1
		}

	override final given ComponentKey[Concrete] = RuneStorage723.key

private[mica] object RuneStorage723:
	val shift = RuneShift(723)
	/**
	 * The component is registered under "mica" / "runes723".
	 */
	final given key: ComponentKey[RuneStorage723] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica","runes723"),
	                                                                              classOf[RuneStorage723])
