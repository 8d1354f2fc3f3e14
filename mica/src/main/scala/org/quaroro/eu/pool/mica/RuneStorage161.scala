/*
 * Stores runes by packed long position alongside four long-to-int side maps, and moves them to and
 * from keyed save data. readData may first clear all of them, then loads runes only when the
 * stored count equals shift; writeData groups positions by rune into a palette and writes per-rune
 * arrays. The companion holds that count and the component key.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.{class_11368, class_11372}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.jdk.CollectionConverters.*

private [mica] case class RuneStorage161(
									world : net.minecraft.class_1937,
									contents : Long2ObjectMap[Rune] = Duck.mkMap(),
									heap0 : Long2IntMap = new Long2IntOpenHashMap(),
									heap1 : Long2IntMap = new Long2IntOpenHashMap(),
									heap2 : Long2IntMap = new Long2IntOpenHashMap(),
									heap3 : Long2IntMap = new Long2IntOpenHashMap(),
								)
	extends AbstractRuneStorage {
	override type Concrete = RuneStorage161
	// Missing positions read as EmptyRune rather than null, which is also why writeData can drop
	// EmptyRune from the palette.
	contents.defaultReturnValue(EmptyRune)
	override def readData(c : class_11368) = {
		// When "m" reads true, all five maps are emptied before loading; otherwise loaded runes
		// are laid over the existing entries.
		if (c.method_71433("m", true)) {
			contents.clear()
			heap0.clear()
			heap1.clear()
			heap2.clear()
			heap3.clear()
		}
		// Any count other than 161, including the -1 used when "c" is absent, loads no runes.
		val iMax = c.method_71425("c", -1L)
		// only the 161-entry layout is understood
		iMax match {
			case RuneStorage161.shift =>
				for {
					i : Long    <- 0L until RuneStorage161.shift
					k : Long    = c.method_71425("k" + i, 0L)
					v : Int     = c.method_71424("v" + i, 0)
					// Each entry's rune name comes from "p" plus its value index, so entries with
					// the same v get the same rune; k and v fall back to 0.
					p : String  = c.method_71428("p" + v, emptyRuneKey.toString)
				} {
					val r : net.minecraft.class_2960 = net.minecraft.class_2960.method_12829(p)
					// A null identifier leaves position k untouched.
					Option(r) foreach { t =>
						val registry = byHavingRegistry[Rune]
						contents.asScala(k) = registry.method_63535(t)
					}
				}
			case _ =>
		}
	}
	override def writeData(c : class_11372) = {
		// For example, {5→A, 9→A, 7→B} becomes A→[5,9] and B→[7]; the index i follows this map's
		// iteration order.
		val palette : Map[Rune, Iterable[java.lang.Long]] = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
		var i = 0
		for { (k, v) <- palette } {
			{
				val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
				c.method_71469("161" + i, ns.method_12836)
				c.method_71469("p" + i, ns.method_12832)
			}
			val (h : Iterable[Int], l : Iterable[Int]) = v.map(unpackLong).unzip
			c.method_71473("h" + i, h.toArray)
			c.method_71473("d" + i, l.toArray)

			// Each position's four heap values are split into four arrays in the same order as h
			// and d.
			val (p1 : Iterable[(Integer, Integer)], p2 : Iterable[(Integer, Integer)]) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
			val (x0 : Iterable[Integer], x1 : Iterable[Integer]) = p1.unzip
			val (x2 : Iterable[Integer], x3 : Iterable[Integer]) = p2.unzip
			c.method_71473("x" + i + "0", x0.toArray.map(x => x : Int))
			c.method_71473("x" + i + "1", x1.toArray.map(x => x : Int))
			c.method_71473("x" + i + "2", x2.toArray.map(x => x : Int))
			c.method_71473("x" + i + "3", x3.toArray.map(x => x : Int))
			i += 1
		}
	}
	final override given ComponentKey[Concrete] = RuneStorage161.key
}
private [mica] object RuneStorage161 {
	val shift : RuneShift.RuneShift = RuneShift(161)
	given key : ComponentKey[RuneStorage161] = ComponentRegistry getOrCreate(
		net.minecraft.class_2960.method_60655("mica", "runes161"),
		classOf[RuneStorage161]
	)
}
