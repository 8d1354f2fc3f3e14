/*
 * Holds a map from packed long positions to runes, plus four long-to-int maps keyed by the same
 * positions, as a component under the "mica:runes667" key. readData may empty every map, then
 * loads entries only when the stored "c" value equals shift. writeData groups positions by rune
 * and writes each group as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{ Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap }
import net.minecraft.storage.{ ReadView, WriteView }
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ ComponentKey, ComponentRegistry }

import scala.jdk.CollectionConverters.*

private[mica] case class RuneStorage667(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage667

  // Keys that are absent look up as EmptyRune rather than null, and writeData drops EmptyRune from
  // its output.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // When this call on key "m" (default true) gives true, all five maps are emptied first, so
    // loaded entries replace the old state instead of merging into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // A missing "c" gives -1, which never matches, so nothing is loaded.
    c.method_71425("c", -1L) match
      case RuneStorage667.shift =>
        for
          // Indices run from 0 to 666.
          i <- 0L until RuneStorage667.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
          // Option turns a null result into None, which skips that index.
          r <- Option(Identifier.method_12829(p))
        do contents.put(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()
  end readData

  override def writeData(c: WriteView): Unit =
    // Each rune with the packed positions it occupies.
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    // Counts runes in the palette's iteration order and becomes the suffix of every key written
    // for that rune.
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"${ RuneStorage667.shift }$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // Each position splits into two values; the "h" and "d" arrays keep the same order as v.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Takes the four heap values for each position and splits them into four arrays, in the same
      // order as the "h" and "d" arrays.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${ i }0", x0.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${ i }1", x1.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${ i }2", x2.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${ i }3", x3.toArray.map(x => x.asInstanceOf[Int]))
      i += 1
    end for
  end writeData

  final override given ComponentKey[Concrete] = RuneStorage667.key

end RuneStorage667

private[mica] object RuneStorage667 :
  val shift: RuneShift.RuneShift = 667
  /**
   * getOrCreate returns the same key on every call for this identifier.
   */
  given key: ComponentKey[RuneStorage667] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes667"), classOf[RuneStorage667])
