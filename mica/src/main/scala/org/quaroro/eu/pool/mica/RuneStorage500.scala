/*
 * Keeps a per-world map from packed long positions to runes, plus four parallel long-to-int heap
 * maps, and moves them to and from save views as a component registered under the mica runes500
 * id. Reading may first clear every map, then loads 500 numbered slots only when the stored "c"
 * value equals the shift of 500. Writing groups positions by rune into a palette and stores, under
 * each palette index, the rune's id, the split positions and four heap columns.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.util._
import net.minecraft.storage._
import net.minecraft.world._

import org.ladysnake.cca.api.v3.component._

import scala.jdk.CollectionConverters._
import it.unimi.dsi.fastutil.longs._
import RuneShift._
import Duck._

private[mica] case class RuneStorage500(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap[Rune](),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Looking up an absent position yields EmptyRune instead of null, which is why writeData must
  // drop EmptyRune from its palette.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage500
  import RuneStorage500.key

  override def readData(c: ReadView): Unit =
    // "m" set: drop everything held before loading
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // A missing "c" reads as -1 and matches nothing, leaving the maps untouched; only exactly 500
    // loads slots 0 through 499.
    c.method_71425("c", -1L) match
      case RuneStorage500.shift =>
        (for
          i <- 0L until RuneStorage500.shift
          k = c.method_71425("k" + i.toString, 0L)
          v = c.method_71424("v" + i.toString, 0)
          p = c.method_71428("p" + v.toString(), emptyRuneKey.toString)
        yield (i, k, v, p)).foreach:
          case (i, k, v, p) =>
          // Option skips a null parse result, so that position keeps whatever rune it held before.
          Option(Identifier.method_12829(p)).foreach: r =>
            contents.asScala.update(k, byHavingRegistry.method_63535(r))
      case _ => ()
      
  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, empty runes are not stored
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    palette.zipWithIndex.foreach:
      case ((k, v), i) =>
      // Index i follows the grouped map's iteration order and ties together every key written in
      // this pass.
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469("500" + i.toString, ns.method_12836())
      c.method_71469("p" + i.toString, ns.method_12832())
      // Each packed position is split into two parts kept in separate arrays, so three positions
      // give two arrays of three.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i.toString, h.toArray)
      c.method_71473("d" + i.toString, l.toArray)
      // Heap values are gathered in the same order as the split positions, so element j of every
      // array describes one position.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473("x" + i.toString + 0.toString, x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i.toString + 1.toString, x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i.toString + 2.toString, x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i.toString + 3.toString, x3.toArray.map(x => if x == null then 0 else x.intValue))

  final override lazy given ComponentKey[Concrete] = key

private[mica] object RuneStorage500:
  val shift: RuneShift = 500

  /**
   * Lazy, so the registry lookup runs only when the key is first needed; the class's given key
   * resolves to this one.
   */
  final lazy given key: ComponentKey[RuneStorage500] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes500"), classOf[RuneStorage500])
