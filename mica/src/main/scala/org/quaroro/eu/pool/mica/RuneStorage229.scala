/*
 * A per-world component that keeps a map from packed long positions to runes, plus four int maps
 * keyed by the same positions, and reads and writes them through the view API. readData can clear
 * all five maps, then fills only contents. writeData groups positions by rune and writes one block
 * of keys per rune, indexed 0, 1, 2 and so on.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_2960 as Identifier
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

import org.quaroro.eu.pool.mica.RuneShift.*

private[mica] case class RuneStorage229(override val world: World,
                                        override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        override val heap0: Long2IntMap = new Long2IntOpenHashMap,
                                        override val heap1: Long2IntMap = new Long2IntOpenHashMap,
                                        override val heap2: Long2IntMap = new Long2IntOpenHashMap,
                                        override val heap3: Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage:
  // Looking up a position with no entry returns EmptyRune instead of null, and writeData leaves
  // EmptyRune out of its palette.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage229
  override given ComponentKey[Concrete] = RuneStorage229.key

  override def readData(c: ReadView): Unit =
    // If "m" is absent it defaults to true and every map is cleared; if it is false, the loaded
    // entries are merged into the current ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    c.method_71425("c", -1L) match
      // This pattern matches only when the stored "c" equals shift; a missing "c" reads as -1 and
      // loads nothing.
      case RuneStorage229.shift =>
        (for (i <- 0L until RuneStorage229.shift.toLong;
             k = c.method_71425(s"k$i", 0L);
             v = c.method_71424(s"v$i", 0);
             p = c.method_71428(s"p$v", emptyRuneKey.toString))
          yield (i, k, v, p)) foreach { case (i, k, v, p) =>
          // A null parse result becomes None, so that entry is skipped.
          Option(Identifier.method_12829(p)) foreach (r => contents(k) = byHavingRegistry[Rune].method_63535(r))
        }
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, one palette entry per rune
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // With two runes in the palette, i takes the values 0 and 1, giving keys such as p0, h0, x00
    // and p1, h1, x13.
    var i = 0
    for ((k, v) <- palette) do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"${RuneStorage229.shift}$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Index j of the h and d arrays and of each x array refers to the same position in v.
      val (h, l) = (v map (p => unpackLong(p))).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = (v map (p => ((heap0(p), heap1(p)), (heap2(p), heap3(p))))).unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      // A missing heap value is written as 0.
      c.method_71473(s"x${i}0", x01.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}1", x11.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}2", x21.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}3", x31.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1

private[mica] object RuneStorage229:
  val shift = RuneShift(229)
  /**
   * The key is created or fetched under namespace "mica" and path "runes229".
   */
  given key: ComponentKey[RuneStorage229] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes229"), classOf[RuneStorage229])
