/*
 * Holds runes keyed by long positions for one world, plus four long-to-int side maps. readData may
 * first clear every map, then loads entries only when the stored count equals 555. writeData
 * groups positions by rune, skipping EmptyRune, and writes each group's identifier, its split
 * positions and the four side-map values under a group index.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import scala.jdk.CollectionConverters.*
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

private[mica] case class RuneStorage555(
  world: class_1937, contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap, heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap, heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:

  override type Concrete = RuneStorage555

  // Missing keys read as EmptyRune, which is why writeData can drop those entries by removing the
  // EmptyRune key.
  contents.defaultReturnValue(EmptyRune)

  final override given ComponentKey[Concrete] = RuneStorage555.key

  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so data without it still clears the old state.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    val n: Long = c.method_71425("c", -1)

    // only a stored count of 555 is understood; anything else is ignored
    n match
      case RuneStorage555.shift =>
        for
          // A missing rune id falls back to emptyRuneKey, and ids that fail to parse give None and
          // are skipped.
          i <- 0L until n; k = c.method_71425(s"k$i", 0); v = c.method_71424(s"v$i", 0); p = c.method_71428(s"p$v", emptyRuneKey.toString)
          t <- Option(class_2960.method_12829(p))
        do contents.asScala.update(k, byHavingRegistry[Rune].method_63535(t))
      case _ => ()
  override def writeData(c: class_11372): Unit =
    // This inverts contents into rune to positions, e.g. {1→A, 2→A, 3→B} becomes A→[1,2], B→[3].
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do

      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)

      c.method_71469(s"555$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      val (h, l) = v.map(unpackLong).unzip

      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Positions absent from a heap map yield that map's default return value, 0 for a fresh
      // fastutil map.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip

      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x))

      i += 1

private[mica] object RuneStorage555:
  import RuneShift.RuneShift

  val shift: RuneShift = 555

  /**
   * getOrCreate returns the same key on every call for this identifier.
   */
  given key: ComponentKey[RuneStorage555] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes555"), classOf[RuneStorage555]
    )
