package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.ladysnake.cca.api.v3.component.ComponentKey
import net.minecraft.world.World
import net.minecraft.util.Identifier
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import RuneShift.RuneShift
import Duck.mkMap

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage297(
  world: World,
  contents: Long2ObjectMap[Rune]   = mkMap(),
  heap0: Long2IntMap               = Long2IntOpenHashMap(),
  heap1: Long2IntMap               = Long2IntOpenHashMap(),
  heap2: Long2IntMap               = Long2IntOpenHashMap(),
  heap3: Long2IntMap               = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Missing keys read back as EmptyRune rather than null, so lookups never need a null check.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage297
  override def readData(c: ReadView): Unit =
    // Existing entries are cleared only when "m" is true or absent; "m" false merges the read
    // runes into what is already held.
    if(c.method_71433("m", true)) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // A missing type reads as -1, which falls to the default case, so nothing is loaded.
    c.method_71425("c", -1) match // type of storage
      case RuneStorage297.shift => // read this storage type
        val entries = // read the palette
          // The palette always has exactly shift slots, numbered 0 to 296.
          for i <- 0L until RuneStorage297.shift yield
            val k = c.method_71425(s"k$i", 0) // the serialization id for a rune
            val v = c.method_71424(s"v$i", 0) // the runtime id for a rune
            val p = c.method_71428(s"p$v", emptyRuneKey.toString) // the registry id for a rune
            (i, k, v, p)
        for 
          (i, k, v, p)          <- entries 
          // An id that fails to parse is skipped, leaving that key unset.
          r <- Option(Identifier.tryParse(p))
        do 
          contents(k) = registry.method_63535(r)
      case _ => ()

  override def writeData(c: WriteView) =       
    // Inverts key -> rune into rune -> keys, e.g. {1->A, 2->A, 3->B} gives A->[1,2], B->[3].
    val palette = (contents.groupMap(_._2)(_._1) - EmptyRune) // get lists of corresponding keys for each value
    
    // Palette numbering follows the map's iteration order.
    var i = 0
    for (k, v) <- palette do // write each rune with its keys and heap positions
      val ns = registryFor(registry).method_10221(k)
      c.method_71469(RuneStorage297.shift + s"$i", ns.method_12836) // runtime id -> registry namespace
      c.method_71469(s"p$i", ns.method_12832) // runtime id -> registry path
      val (h, d) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray) // runtime id -> heap ids
      c.method_71473(s"d$i", d.toArray) // runtime id -> domain ids
      // These four lists stay index-aligned with h and d, one entry per key.
      val (p1, p2) = v.map(k => (heap0(k) -> heap1(k)) -> (heap2(k) -> heap3(k))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // unboxing turns a missing (null) heap value into 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int])) // runtime id -> position in heap 0
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int])) // runtime id -> position in heap 1
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int])) // runtime id -> position in heap 2
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int])) // runtime id -> position in heap 3
      i += 1
    () // end writeData
  end writeData
  override lazy given ComponentKey[Concrete] = RuneStorage297.key
private[mica] object RuneStorage297:
  val shift: RuneShift = 297
  given key: ComponentKey[RuneStorage297] = ComponentRegistry.getOrCreate(Identifier.of("mica", "runes297"), classOf[RuneStorage297])
  
end RuneStorage297
