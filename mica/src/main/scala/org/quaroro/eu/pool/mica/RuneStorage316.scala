/*
 * Stores runes by long position, with four long-to-int side tables, and saves and loads them
 * through views. readData rebuilds the rune map from indexed keys and rune identifiers. writeData
 * groups positions by rune and writes each group as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import net.minecraft.class_2385
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import Duck.mkMap

import scala.collection.convert.ImplicitConversions.*
import RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{Long2IntOpenHashMap, Long2ObjectMap, Long2IntMap}

private[mica] case class RuneStorage316(
                                         world: World,
                                         contents: Long2ObjectMap[Rune] = mkMap(),
                                         heap0: Long2IntMap = Long2IntOpenHashMap(),
                                         heap1: Long2IntMap = Long2IntOpenHashMap(),
                                         heap2: Long2IntMap = Long2IntOpenHashMap(),
                                         heap3: Long2IntMap = Long2IntOpenHashMap(),
                                       ) extends AbstractRuneStorage:
  // Lookups of absent positions return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage316

  final override given ComponentKey[Concrete] = RuneStorage316.key

  /** Reads the runes from `c`; the `m` flag clears the current contents first. */
  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so a view without it also clears the rune map and all four side
    // tables before loading.
    if c.method_71433("m", true) then 
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    
    // A missing count reads as -1, which falls to the default case, so nothing is loaded.
    val count = c.method_71425("c", -1)
    (count: @annotation.switch) match
      // Entries load only when the count equals shift, 316. Index i gives a position under "k"+i
      // and a palette index v under "v"+i, and v selects the rune identifier under "p"+v.
      case RuneStorage316.shift =>
        for
          i <- 0L until count
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        do
          val t = class_2960.method_12829(p)
          // An identifier that fails to parse is null and is skipped, so that position keeps its
          // old rune.
          Option(t).foreach: t =>
            given rt: class_2385[Rune] = Rune.registry
        
            contents(k) = rt.method_63535(t)
      case _ => ()
  }

  /** Writes the runes to `c`, grouped by rune. */
  override def writeData(c: WriteView): Unit = {
    given rt: class_2385[Rune] = Rune.registry
    
    // Groups positions by rune and drops EmptyRune: {5->A, 9->A, 7->B} becomes A->[5,9], B->[7].
    val palette = contents.groupMap(_(1))(_(0)) - EmptyRune
    var i = 0
    // i follows the map's iteration order, so all keys for one rune share the same suffix.
    for (k,v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("316" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
    
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
    
      // Side-table values follow the same position order as "h"+i and "d"+i. A position absent
      // from a table writes that table's default return value.
      val (p1, p2) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    
  }
  
private[mica] object RuneStorage316:
  val shift: RuneShift = 316
  
  /**
   * Fetches or creates the component key under the identifier mica:runes316.
   */
  given key: ComponentKey[RuneStorage316] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes316"), classOf[RuneStorage316])
