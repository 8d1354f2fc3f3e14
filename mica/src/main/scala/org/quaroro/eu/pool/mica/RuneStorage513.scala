/*
 * Keeps a per-world map from long keys to runes, plus four parallel long-to-int tables, and saves
 * and loads them as a component registered under mica:runes513. Writing groups the keys by rune
 * into a palette and stores, for each rune index i, its id split into namespace and path, the keys
 * split by unpackLong, and the four table values for those keys. Reading clears all five maps when
 * flag "m" is true or absent. It then loads entries only when the count "c" equals 513.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960 as Id
import net.minecraft.class_1937 as World
import net.minecraft.storage.{ReadView, WriteView}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import RuneShift.RuneShift

import scala.jdk.CollectionConverters.*

private[mica] case class RuneStorage513(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // A lookup of an absent key gives EmptyRune, and writeData drops EmptyRune from the palette.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage513
  override def readData(c: ReadView): Unit = {
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    val count = c.method_71425("c", -1)
    count match
      // Only a count of exactly 513 loads anything; the default -1 or any other count leaves the
      // maps as they are.
      case RuneStorage513.shift => // read in runes
        for
          i <- 0L until RuneStorage513.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do
          // Option drops a null parse result, so that entry is skipped.
          Option(Id.method_12829(p)) foreach { r =>
            contents.asScala(k) = byHavingRegistry[Rune].method_63535(r)
          }
      case _ => ()
  }
  override def writeData(c: WriteView): Unit = {
    // For example, {5->A, 9->A, 7->B} becomes {A->[5,9], B->[7]}, so one rune gets two keys and
    // the other gets one.
    val palette = (contents.asScala.groupMap {
      _._2
    } {
      _._1
    }) - EmptyRune
    var i = 0
    for
      (k, v) <- palette
      ns = registryFor[Rune].method_10221(k)
    do
      c.method_71469(s"513$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // The h, d and x arrays all come from v in the same order, so position n in each refers to
      // the same key.
      val (h, l) = (v map unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = (v map { x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // boxed values are unboxed, null counting as 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    end for
  }
  final override given ComponentKey[Concrete] = RuneStorage513.key
private[mica] object RuneStorage513:
  val shift: RuneShift = 513
  given key: ComponentKey[RuneStorage513] =
    ComponentRegistry.getOrCreate(Id.method_60655("mica", "runes513"), classOf[RuneStorage513]);
