/*
 * Keeps a per-world map from long position keys to runes, plus four long-to-int side tables, as
 * the component keyed "mica:runes687". readData can clear every map and then fills positions from
 * keyed entries whose rune identifiers are looked up by palette index. writeData groups positions
 * by rune, leaves out the empty rune, and writes each rune's identifier parts, its split keys and
 * its four side-table values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.{class_1937, class_2960}
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_11368
import net.minecraft.class_11372
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.quaroro.eu.pool.mica.Duck.mkMap
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.mutable

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

private[mica] case class RuneStorage687(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage:
  // positions without an entry read as the empty rune
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage687

  override def readData(c: class_11368): Unit =
    // A false flag keeps the existing entries, so the entries read below are merged in; a true or
    // absent flag starts from empty maps.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    c.method_71425("c", -1) match
      // Matches only when "c" equals shift (687), so the default -1 or any other count reads
      // nothing. Entry i reads key k{i} and index v{i}, then identifier p{v}: for k0=5 and v0=2,
      // the rune named by p2 is stored at key 5.
      case RuneStorage687.shift =>
        (for
          i <- 0L until RuneStorage687.shift
          k: Long    = c.method_71425(s"k$i", 0)
          v: Int     = c.method_71424(s"v$i", 0)
          p: String  = c.method_71428(s"p$v", emptyRuneKey.toString)
        yield (i, k, v, p)).foreach((_, k, _, p) =>
          val r = class_2960.method_12829(p)
          Option(r).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
        )
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // For example, {1→A, 2→A, 3→B, 4→EmptyRune} becomes {A→[1,2], B→[3]}, and i numbers these
    // groups.
    val palette: Map[Rune, mutable.Iterable[java.lang.Long]] = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"687$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Values follow the order of v, so element j of each x array belongs to the same position as
      // element j of h and d.
      val (p1, p2) = (
        for x <- v
            yield ((heap0(x), heap1(x)),
                   (heap2(x), heap3(x)))
      ).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x))
      i += 1

  final override lazy given ComponentKey[Concrete] = RuneStorage687.key

private[mica] object RuneStorage687:
  /**
   * Used both as the expected count and as the loop bound in readData.
   */
  val shift: RuneShift = 687
  lazy final given key: ComponentKey[RuneStorage687] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes687"), classOf[RuneStorage687])
