/*
 * Stores a per-world component mapping long keys to runes, plus four int maps sharing those keys,
 * and moves it to and from saved views. The companion registers the component key and fixes the
 * count 703 that readData expects in field c. readData loads numbered key, value and path triples;
 * writeData instead writes one numbered block per distinct rune.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.given

import net.minecraft.util.Identifier
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}

private[mica] object RuneStorage703 {
  val shift: RuneShift = 703
  given key: ComponentKey[RuneStorage703] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes703"), classOf[RuneStorage703])
}

private[mica] case class RuneStorage703
(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage703

  final override given ComponentKey[Concrete] = RuneStorage703.key

  // Absent keys read back as EmptyRune instead of null, and writeData leaves EmptyRune out of its
  // palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // Flag m defaults to true, so a view without it still clears every map before loading.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // A missing c gives -1, and any count other than 703 loads nothing, leaving the maps as they
    // are.
    c.method_71425("c", -1L) match {
      case RuneStorage703.shift =>
        val entries = (0L until RuneStorage703.shift)
          .map { i =>
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            (i, k, v, c.method_71428(s"p$v", emptyRuneKey.toString))
          }
        for (i, k, v, p) <- entries do
          // Paths that fail to parse give null and are skipped; a missing p entry falls back to
          // the empty rune's key.
          val t = Identifier.method_12829(p)
          if t != null then
            contents.update(k, byHavingRegistry[Rune].method_63535(t))
          end if
        end for
      case _ => ()
    }
  end readData

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to key list, e.g. {1->A, 2->A, 3->B} becomes A->[1,2], B->[3].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for
      (k, v) <- palette
    do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"703$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // Each key is split by unpackLong into a pair, written as parallel arrays h and d.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Reads all four heaps per key in key order, so index j of every x array matches key j.
      val (p1, p2) = v.map(k => (heap0(k), heap1(k)) -> (heap2(k), heap3(k))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // heap entries that come back as null are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
    end for
  end writeData
