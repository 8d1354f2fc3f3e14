/*
 * Keeps a per-world map from packed long positions to runes, plus four long-to-int heaps keyed by
 * the same positions, and moves them through the component read and write views. Writing groups
 * positions by rune and numbers each group. Reading loads entries only after a stored value
 * matches the companion's shift.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import Duck.mkMap
import RuneShift.RuneShift

private[mica] case class RuneStorage560(world: World,
                                        contents: Long2ObjectMap[Rune] = mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage:
  // Lookups of absent positions return EmptyRune rather than null, which is why writeData drops
  // that rune from its palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage560

  override given ComponentKey[Concrete] = RuneStorage560.key

  /** Reads the palette-encoded runes; a set "m" flag clears the storage first. */
  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so a view without "m" also clears the runes and all four heaps
    // before loading.
    if (c.method_71433("m", true)) {
      contents.clear()
      Seq(heap0, heap1, heap2, heap3).foreach(_.clear())
    }

    c.method_71425("c", -1L) match {
      // Entries are loaded only when the stored "c" value equals the companion's shift; any other
      // value, including the -1 default, loads nothing.
      case RuneStorage560.shift => {
        (0L until RuneStorage560.shift).map { (i: Long) => {
          val k = c.method_71425(s"k$i", 0L)
          val v = c.method_71424(s"v$i", 0)
          (i, k, v, c.method_71428(s"p$v", emptyRuneKey.toString))
        } }.foreach { case (_, k, _, p) => {
          val t = class_2960.method_12829(p)
          // A null identifier is skipped, leaving that position unset.
          Option(t).foreach{
            r => contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        }  }
      }
      case _ => ()
    }
  }

  /** Writes the runes grouped by kind, together with their packed positions and heap values. */
  override def writeData(c: WriteView): Unit = {
    // Groups positions by rune: positions 5 and 9 holding the same rune give one entry holding
    // both.
    val palette: Map[Rune, scala.collection.mutable.Iterable[java.lang.Long]] = contents.groupMap(_(1))(_(0)) - EmptyRune

    // The fold counter numbers the groups 0, 1, 2, so every key written for group i carries the
    // suffix i.
    palette.foldLeft(0) { case (i, (k, v)) => {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"560$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null heap values are written as 0.
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i + 1
    } }
  }
end RuneStorage560

private[mica] object RuneStorage560:
  val shift: RuneShift = RuneShift(560)

  given key: ComponentKey[RuneStorage560] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes560"), classOf[RuneStorage560])
