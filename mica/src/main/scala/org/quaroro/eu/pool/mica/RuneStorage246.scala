/*
 * Holds a per-world component that maps packed long keys to runes, with four parallel long-to-int
 * maps of extra values per key. Loading clears the maps unless told to merge, then rebuilds only
 * the rune map from a fixed run of indexed entries. Saving groups keys by rune into a palette and
 * writes each group's split keys and heap values as arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private[mica] case class RuneStorage246 (
  val world: World,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  val heap0: Long2IntMap = new Long2IntOpenHashMap,
  val heap1: Long2IntMap = new Long2IntOpenHashMap,
  val heap2: Long2IntMap = new Long2IntOpenHashMap,
  val heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage {
  // Lookups of absent keys yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  
  override type Concrete = RuneStorage246
  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so data is replaced unless "m" is stored as false; then read
    // entries merge into existing ones.
    if (c.method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }
    c.method_71425("c", -1L) match {
      // Only a count of 246 loads anything; any other value, including the -1 default, reads
      // nothing.
      case RuneStorage246.shift =>
        for {
          (k, v, p) <- for {
            // Exactly 246 entries are read; absent ones default to key 0 and palette index 0.
            i <- 0L until RuneStorage246.shift
            k = c.method_71425(s"k$i", 0L)
            v = c.method_71424(s"v$i", 0)
            // The palette string is chosen by the entry's value, so v3 = 7 reads "p7"; many keys
            // can share one.
            p = c.method_71428(s"p$v", emptyRuneKey.toString)
          } yield (k, v, p)
          t = Identifier.method_12829(p)
          // Unparsable identifiers are skipped.
          if t != null
        } contents(k) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()
    }
  }
  override def writeData(c: WriteView): Unit = {
    // For example, {1→A, 2→A, 5→B} becomes {A→[1,2], B→[5]}; EmptyRune's group is dropped.
    val palette = (contents.groupMap(_._2)(_._1) - EmptyRune)
    var i = 0
    for ((r, x) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(r)
      c.method_71469("246" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // Each packed key splits into two parts, kept in the same order as x.
      val (h, l) = x.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // All four heaps are read at the same keys, so the arrays stay index-aligned.
      val (p1, p2) = x.map(p => ((heap0(p), heap1(p)), (heap2(p), heap3(p)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
  lazy final override given ComponentKey[Concrete] = RuneStorage246.key
}
private[mica] object RuneStorage246 {
  import RuneShift.*
  val shift: RuneShift = 246
  /**
   * Registered as the "runes246" component in the "mica" namespace.
   */
  final lazy given key: ComponentKey[RuneStorage246] = ComponentRegistry
    .getOrCreate(Identifier.method_60655("mica", "runes246"), classOf[RuneStorage246])
}
