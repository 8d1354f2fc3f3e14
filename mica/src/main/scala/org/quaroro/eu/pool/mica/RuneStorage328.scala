/*
 * Holds runes per packed position for a world, plus four int maps of per-position heap values, and
 * saves them to and loads them from a data codec. Writing groups positions by rune into a palette
 * and stores, per entry, the rune's id, the split positions and the four heap arrays. Reading can
 * clear existing state first, then loads indexed entries only when the stored count matches shift.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_11372
import net.minecraft.class_11368
import org.ladysnake.cca.api.v3.component.ComponentKey
import net.minecraft.class_2960
import scala.collection.convert.ImplicitConversions.*
import net.minecraft.class_1937
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import org.ladysnake.cca.api.v3.component.ComponentRegistry

/** Rune storage keyed by packed positions, saved as a palette of runes with their positions and heap values. */
private [mica] case class RuneStorage328(
  world: class_1937, 
  contents: Long2ObjectMap[Rune] = Duck.mkMap(), 
  heap0: Long2IntMap = new Long2IntOpenHashMap(), 
  heap1: Long2IntMap = new Long2IntOpenHashMap(), 
  heap2: Long2IntMap = new Long2IntOpenHashMap(), 
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  import RuneStorage328.key
  override type Concrete = RuneStorage328
  
  // Missing positions read back as EmptyRune rather than null, which writeData relies on to drop
  // them from the palette.
  contents.defaultReturnValue(EmptyRune)
  
  override def readData(c: class_11368): Unit =
    // A true or absent "m" flag replaces held state; false merges loaded runes into it.
    if c.method_71433("m", true) then 
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    end if
    // Entries load only when "c" equals shift; any other value, including the -1 default, leaves
    // contents as they are.
    c.method_71425("c", -1) match
      case RuneStorage328.shift => 
        for 
          i <- 0L until RuneStorage328.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          // An id that fails to parse gives null, which Option turns into a skipped entry.
          r <- Option(class_2960.method_12829(p))
        do
          contents.update(k, byHavingRegistry.method_63535(r))
      case _ => ()
  end readData
  
  override def writeData(c: class_11372): Unit = 
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_(1))(_(0)) - EmptyRune
    // All keys for one palette entry share the suffix i.
    var i = 0
    for (k, v) <- palette do 
      val ns = byHavingRegistry.registryFor.method_10221(k)
      c.method_71469("328" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // unpackLong splits each position into two ints, written as parallel "h" and "d" arrays.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Heap values follow the same position order, so index j in every array refers to one
      // position.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    end for
  end writeData
  
  override given ComponentKey[Concrete] = key
end RuneStorage328

private [mica] object RuneStorage328:
  val shift: RuneShift.RuneShift = RuneShift(328)
  /** The unique key. */
  given key: ComponentKey[RuneStorage328] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes328"), classOf[RuneStorage328])
end RuneStorage328
