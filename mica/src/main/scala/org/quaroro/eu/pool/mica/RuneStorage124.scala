/*
 * Keeps a world's rune for each long position key, plus four int side tables keyed by the same
 * positions, and moves them to and from saved data as a registered component. readData may first
 * wipe all five maps, then fills contents only when the stored count equals shift. writeData
 * groups positions by rune and writes one indexed block per rune, including the side-table values
 * for those positions. The companion holds the shift value and the lazily created component key
 * that the instance's given reuses.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage124(
  override val world: class_1937,
  override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage124
  import RuneStorage124.shift
  // Missing positions read back as EmptyRune instead of null, which is also why writeData can drop
  // EmptyRune as meaning no rune.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: class_11368): Unit =
    // With the "m" flag absent or true, all five maps are cleared first; false merges the stored
    // entries into what is already held.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Any count other than shift yields no entries, so mismatched data changes nothing beyond the
    // optional clear; each entry's rune id is read from "p" indexed by its v value, not by i.
    for case (_, k, _, p) <- c.method_71425("c", -1) match
      case n if n == shift => for i <- 0L until shift yield
        val k = c.method_71425(s"k$i", 0)
        val v = c.method_71424(s"v$i", 0)
        (i, k, v, c.method_71428(s"p$v", emptyRuneKey.toString()))
      case _ => Seq.empty
    do
      // A null parse result becomes None, so that entry is skipped and contents keeps its old
      // value.
      for t <- Option(class_2960.method_12829(p)) do
        contents.update(k, byHavingRegistry[Rune].method_63535(t))
  override def writeData(c: class_11372): Unit =
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)
    // One index per rune block: for the third rune written, i is 2 and its keys are "p2", "h2",
    // "d2" and "x20" to "x23".
    var i = 0
    for case (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"$shift$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Each position key is split into a pair, stored as two parallel arrays in the same order as
      // the side-table arrays below.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  override final lazy given ComponentKey[Concrete] = RuneStorage124.key
private[mica] object RuneStorage124:
  val shift: RuneShift.RuneShift = RuneShift(124)
  /**
   * Lazy, so the key is fetched or created in the registry only on first use, under the "mica"
   * namespace with "runes" followed by shift's string.
   */
  final lazy given key: ComponentKey[RuneStorage124] = ComponentRegistry.getOrCreate(
        class_2960.method_60655("mica", "runes" + shift.toString), classOf[RuneStorage124])
