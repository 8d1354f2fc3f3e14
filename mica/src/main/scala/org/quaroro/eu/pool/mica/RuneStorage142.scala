package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import scala.collection.convert.ImplicitConversions.*
import net.minecraft.class_2960
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import Duck.*
import RuneShift.RuneShift

private[mica] case class RuneStorage142(world: class_1937,
															contents: Long2ObjectMap[Rune] = mkMap(), // The stored data
															heap0: Long2IntMap = new Long2IntOpenHashMap,
															heap1: Long2IntMap = new Long2IntOpenHashMap,
															heap2: Long2IntMap = new Long2IntOpenHashMap,
															heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
	// Missing locations read back as EmptyRune rather than null, so lookups need no null check.
	contents.defaultReturnValue(EmptyRune)

	override type Concrete = RuneStorage142

	def readData(c: class_11368): Unit =
		// An absent flag defaults to true, so all five maps are cleared unless "m" is explicitly
		// false.
		c.method_71433("m", true) match { // Clear existing data when flagged
			case true =>
				contents.clear
				heap0.clear
				heap1.clear
				heap2.clear
				heap3.clear
			case false => ()
		}
		(c.method_71425("c", -1L): @annotation.switch) match { // Only data tagged 142 is read
			case RuneStorage142.shift =>
				for
					((i, k, v, p)) <- (0L until RuneStorage142.shift).map { i => // Foreach chunks
						val k = c.method_71425("k"+i, 0L) // Location data
						val v = c.method_71424("v"+i, 0) // Palette index
						val p = c.method_71428("p"+v, emptyRuneKey.toString) // Palette key
						(i, k, v, p)
					}
					// Option drops a null parse result, so that entry is skipped rather than
					// stored.
					r <- Option(class_2960.method_12829(p))
				do
					contents(k) = byHavingRegistry[Rune].method_63535(r) // Add to map
			case _ => ()
		}

	def writeData(c: class_11372): Unit =
		// Inverts contents into rune to locations; EmptyRune is dropped so empty cells are never
		// written.
		val palette = contents.groupMap(_._2)(_._1) - EmptyRune // List of runes present
		var i = 0 // Index
		for ((k, v) <- palette) do // For each palette entry
			val ns = registryFor(byHavingRegistry[Rune]).method_10221(k) // Get id
			c.method_71469("142"+i, ns.method_12836) // Store namespace
			c.method_71469("p"+i, ns.method_12832) // Store path
			val (h, l) = v.map(unpackLong).unzip // Chunk locations
			c.method_71473("h"+i, h.toArray) // Store high bits
			c.method_71473("d"+i, l.toArray) // Store low bits
			// A location absent from a heap map yields the fastutil default of 0.
			val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip // Unzip height map positions
			val (x0, x1) = p1.unzip // Separate out
			val (x2, x3) = p2.unzip
			c.method_71473("x"+i+"0", x0.toArray.map(x => x.asInstanceOf[Int])) // Then store
			c.method_71473("x"+i+"1", x1.toArray.map(x => x.asInstanceOf[Int]))
			c.method_71473("x"+i+"2", x2.toArray.map(x => x.asInstanceOf[Int]))
			c.method_71473("x"+i+"3", x3.toArray.map(x => x.asInstanceOf[Int]))
			i += 1
		end for

	final override lazy given ComponentKey[Concrete] = RuneStorage142.key
end RuneStorage142

private[mica] object RuneStorage142:
	val shift: RuneShift = RuneShift(142)
	final given key: ComponentKey[RuneStorage142] = ComponentRegistry.getOrCreate(
		class_2960.method_60655("mica", "runes142"), // ID
		classOf[RuneStorage142], // Implementation type
	)
end RuneStorage142
