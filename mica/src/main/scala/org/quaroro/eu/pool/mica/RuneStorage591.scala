/*
 * Keeps a per-world component that maps long keys to Rune values, alongside four long-to-int maps
 * keyed the same way. Reading can first clear all five maps, then fills contents only when the
 * stored "c" value matches the 591 shift. Writing groups keys by rune, leaving out EmptyRune, and
 * emits one numbered group per distinct rune: its identifier, the split halves of its keys and the
 * four int values for each key.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage591 {
  val shift = RuneShift(591)

  given key: ComponentKey[RuneStorage591] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes591"),
                                                                          classOf[RuneStorage591])
}
private[mica] case class RuneStorage591(val world: World,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap,
                                        heap1: Long2IntMap = new Long2IntOpenHashMap,
                                        heap2: Long2IntMap = new Long2IntOpenHashMap,
                                        heap3: Long2IntMap = new Long2IntOpenHashMap,
                                       ) extends AbstractRuneStorage:

  override type Concrete = RuneStorage591

  override final given ComponentKey[Concrete] = RuneStorage591.key

  // Lookups of absent keys return EmptyRune rather than null, so unset entries read as empty.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // A missing "m" flag defaults to true and wipes every map; an explicit false merges the read
    // entries into what is already held.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    val n = c.method_71425 ("c", -1)
    // only the 591 layout is understood; anything else is ignored
    n match
      case RuneStorage591.shift =>
        for
          i <- 0L until RuneStorage591.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          // A missing path falls back to the empty rune's key string, and a path that fails to
          // parse gives None, so that entry is skipped.
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          r <- Option(class_2960.method_12829(p))
        do
          contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to keys, e.g. {1->A, 2->A, 3->Empty} becomes {A->[1,2]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // One index per group, taken in iteration order, so all arrays written for a rune share the
    // same suffix.
    var j = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("591" + j, ns.method_12836)
      c.method_71469("p" + j, ns.method_12832)
      // Each key is split by unpackLong into a pair, and the halves go into the parallel arrays
      // "h" and "d".
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + j, h.toArray)
      c.method_71473("d" + j, l.toArray)
      
      // The four int values of each key are gathered as nested pairs and unzipped into four
      // arrays, aligned with h and d so that position n describes the same key everywhere.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + j + "0", x0.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473("x" + j + "1", x1.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473("x" + j + "2", x2.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473("x" + j + "3", x3.toArray.map[Int](x => if x == null then 0 else x))
      j += 1
    }
