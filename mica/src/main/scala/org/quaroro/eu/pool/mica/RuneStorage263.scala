/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side maps, and moves them
 * to and from saved data. readData may clear every map, then loads entries only when the stored
 * "c" value equals the shift constant. writeData groups keys by rune and writes one numbered block
 * per rune.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960
import net.minecraft.class_11372
import net.minecraft.class_11368
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

private[mica] case class RuneStorage263(
  world:    class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0:    Long2IntMap = new Long2IntOpenHashMap,
  heap1:    Long2IntMap = new Long2IntOpenHashMap,
  heap2:    Long2IntMap = new Long2IntOpenHashMap,
  heap3:    Long2IntMap = new Long2IntOpenHashMap,
)
extends AbstractRuneStorage {
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage263
  override def readData(c: class_11368) : Unit = {
    // Clearing happens before the "c" check, so a mismatched value still leaves the maps empty.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    c.method_71425("c", -1L) match {
      case RuneStorage263.shift =>
        for {
          // Reads exactly shift (263) indexed slots. A name that fails to parse becomes None, and
          // that slot is skipped.
          i <- 0L until RuneStorage263.shift
          k =  c.method_71425(s"k$i", 0L)
          v =  c.method_71424(s"v$i", 0)
          p =  c.method_71428(s"p$v", emptyRuneKey.toString)
          r <- Option(class_2960.method_12829(p))
        } do
          contents(k) = summon[class_2385[Rune]].method_63535(r)
      case _ => ()
    }
  }
  override def writeData(c: class_11372) : Unit = {
    // Inverts contents so each rune lists its keys: {1→A, 2→A, 3→EmptyRune} gives {A→[1,2]}. Empty
    // runes are never written.
    val palette = (contents.groupMap(_._2)(_._1) - EmptyRune)
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"263$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // A key missing from a side map reads as that map's default return value, which is 0 unless
      // changed.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
  }
  override given ComponentKey[Concrete] = RuneStorage263.key
}

private[mica] object RuneStorage263:
  val shift: RuneShift = 263
  /**
   * Component key under the id mica:runes263, which each instance also exposes as its given.
   */
  given key: ComponentKey[RuneStorage263] = {
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes263"), classOf[RuneStorage263])
  }
