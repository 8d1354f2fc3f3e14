/*
 * Keeps runes by long position key plus four integer side-maps, as a component keyed "runes193".
 * readData may clear all five maps, and it loads entries only when the stored "c" count equals
 * shift. writeData groups positions by rune, skips the empty rune, and writes name parts, split
 * positions and side values under index-suffixed keys.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage193(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  import RuneStorage193.given
  // A missing position reads as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: class_11368) =
    // "m" defaults to true, so a view without it replaces state instead of merging.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    c.method_71425("c", -1) match
      // Only a "c" value equal to shift loads entries; any other value leaves the maps as they
      // are after the optional clear.
      case RuneStorage193.shift =>
        for
          // Exactly shift (193) indices are read; absent keys give position 0 and value 0.
          i <- 0L until RuneStorage193.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do Option(class_2960.method_12829(p))
          .foreach: r =>
            contents(k) = registryFor[Rune].method_63535(r)
      case _ => ()
  override def writeData(c: class_11372) =
    // positions grouped by rune, without the empty rune
    val palette = contents.groupMap(_(1))(_(0)) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(
        s"${RuneStorage193.shift}$i",
        ns.method_12836(),
      )
      c.method_71469(s"p$i", ns.method_12832())
      // Each position splits into two ints, kept as parallel arrays h and d.
      val (h, l) = v
        .map: x =>
          unpackLong(x)
        .unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Side values follow the same position order, so index j matches across all six arrays.
      val (p1, p2) = v
        .map: x =>
          ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
  override type Concrete = RuneStorage193
  override given ComponentKey[Concrete] = RuneStorage193.key

private[mica] object RuneStorage193:
  RuneShift
  /**
   * shift is the expected "c" value, the read count and the namespace-key prefix.
   */
  val shift: RuneShift.RuneShift = 193
  given key: ComponentKey[RuneStorage193] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes193"),
    classOf[RuneStorage193],
  )
