/*
 * Keeps a per-world map from long positions to runes, plus four long-to-int side maps, as a
 * component registered under mica:runes356. readData can first clear every map, then reads 356
 * indexed key/value pairs and resolves each to a registry rune, but only when the "c" entry equals
 * 356. writeData groups positions by rune, drops EmptyRune, and writes one numbered block per
 * rune. Each block holds the rune id split into namespace and path, the positions split into two
 * arrays, and each side map's values at those positions.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937 as Level
import net.minecraft.class_2960 as Identifier
import net.minecraft.class_11368 as ReadView
import net.minecraft.class_11372 as WriteView
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.{
  Long2ObjectMap,
  Long2IntMap, Long2IntOpenHashMap,
}
import scala.collection.convert.ImplicitConversions.*

import RuneShift.RuneShift

private[mica] case class RuneStorage356(
  world:    Level,
  contents: Long2ObjectMap[Rune]              = Duck.mkMap(),
  heap0:    Long2IntMap                       = Long2IntOpenHashMap(),
  heap1:    Long2IntMap                       = Long2IntOpenHashMap(),
  heap2:    Long2IntMap                       = Long2IntOpenHashMap(),
  heap3:    Long2IntMap                       = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage356

  final override given ComponentKey[Concrete] = RuneStorage356.key

  override def readData(c: ReadView): Unit =
    // Entry "m", defaulting to true, decides whether loaded data replaces the current maps or is
    // merged into them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    c.method_71425("c", -1) match
      case RuneStorage356.shift =>
        for
          x <- 0L until RuneStorage356.shift
          k = c.method_71425(s"k$x", 0)
          v = c.method_71424(s"v$x", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
          // Option turns a null parse result into a skipped entry rather than a registry lookup.
          r <- Option(Identifier.method_12829(p))
        do contents(k) = Rune.registry.method_63535(r)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune-to-positions: 5->A, 9->A, 7->B gives A->[5,9] and B->[7]. Block
    // index i follows this map's iteration order.
    val palette = contents.groupMap(_._2)(_._1)
        - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = Rune.registry.method_10221(k)
      c.method_71469(s"356$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // x0..x3 hold the values of heap0..heap3 for each position
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val ( x0,  x1) = p1.unzip
      val ( x2,  x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

private[mica] object RuneStorage356:
  /**
   * Serves both as the value "c" must hold and as the number of pairs readData loads.
   */
  val shift: RuneShift = 356
  given key: ComponentKey[RuneStorage356] = ComponentRegistry.getOrCreate(
    Identifier.method_60655("mica", "runes356"),
    classOf[RuneStorage356]
  )
