/*
 * Holds a per-world map from packed long keys to runes, plus four parallel long-to-int maps, and
 * moves it to and from save views. Loading may first clear everything, then reads a fixed number
 * of indexed key, number and name entries and resolves each name through the rune registry. Saving
 * groups keys by rune, drops the empty rune, and writes one numbered block per rune with its id
 * parts, the unpacked halves of its keys and the four heap values per key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap}
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import Duck.mkMap

import RuneShift.RuneShift

private[mica] object RuneStorage454 {
  /**
   * Count a view must hold under "c" for readData to load anything; it also bounds the read loop.
   */
  val shift: RuneShift = RuneShift(454)

  /**
   * One key under mica:runes454, shared by every instance through the given at the end of the
   * class.
   */
  final given key: ComponentKey[RuneStorage454] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes454"),
      classOf[RuneStorage454])
}

private[mica] case class RuneStorage454(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()) extends
AbstractRuneStorage {
  // Absent keys read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage454

  /**
   * Deserialize the rune storage. Current contents are cleared first if the "m" flag is set.
   * 
   * @param c The view to read the rune storage from
   */
  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so a view without "m" also wipes contents and all four heaps.
    if (c.method_71433("m", true)) {
      this.contents.clear();
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()
    }
    // Any count other than 454, including the -1 default, reads nothing.
    c.method_71425("c", -1L) match {
      case RuneStorage454.shift =>
        for {
          (i, k, v, p) <- (0L until RuneStorage454.shift).map[(Long, Long, Int, String)]{(i: Long) =>
                                                                                               // The rune name is looked up under "p"+v, not "p"+i,
                                                                                               // and falls back to the empty rune's id.
                                                                                               val k = c.method_71425("k" + i, 0L); val v = c.method_71424("v" + i, 0); val p = c.method_71428("p" + v, emptyRuneKey.toString())
                                                                                               (i, k, v, p)
                                                                                              }
          // A name that doesn't parse yields no entry, so that index is skipped; the heaps are
          // never filled here.
          t <- Option(Identifier.method_12829(p))
        } this.contents.put(k, byHavingRegistry[Rune].method_63535(t))
      case _ => ()
    }
  }

  /**
   * Serialize the rune storage.
   * 
   * @param c The view to write the rune storage into
   */
  override def writeData(c: WriteView): Unit = {
    // Inverts contents to rune -> keys, e.g. {1->A, 2->A, 3->B} gives A->[1,2] and B->[3],
    // numbered 0 and 1 in iteration order.
    val palette = this.contents.groupMap(_._2)(_._1).-(EmptyRune)
    var i = 0

    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("454" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // Each key is split into two ints, giving arrays h and d as long as the key list.
      val (h, l) = v.map[(Int, Int)](unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Unzipping twice keeps x<i>0 to x<i>3 aligned index-for-index with h and d.
      val (_p1, _p2) = v.map{ x =>
                                                       ((this.heap0(x), this.heap1(x)), (this.heap2(x), this.heap3(x)))
                                                      }.unzip
      val (_x0, _x1) = _p1.unzip
      val (_x2, _x3) = _p2.unzip
      // missing heap entries come back as null and are written as 0
      c.method_71473("x" + i + "0", _x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", _x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", _x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", _x3.toArray.map(_.asInstanceOf[Int]))
      i = i.+(1)
    }
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage454.key
}
