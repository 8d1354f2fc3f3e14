/*
 * Keeps a per-world component mapping long keys to runes, alongside four long-to-int maps.
 * readData may clear everything first, then fills contents only when the stored "c" marker equals
 * the shift of 374, resolving each rune by identifier through the rune registry. writeData groups
 * keys by rune and writes one indexed block per rune: its identifier parts, the keys split by
 * unpackLong, and four heap values per key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage374(world: World,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage {

  override type Concrete = RuneStorage374

  // Absent keys read back as EmptyRune, which is why writeData drops that group.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // When "m" is absent the flag defaults to true, so the maps are cleared before loading.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // only the 374 layout is understood; anything else is ignored
    c.method_71425("c", -1L) match {
      case RuneStorage374.shift =>
        val xs = for {
          i         <- 0L until RuneStorage374.shift
          k          = c.method_71425(s"k$i", 0L)
          v          = c.method_71424(s"v$i", 0)
          p          = c.method_71428(s"p$v", emptyRuneKey.toString)
        } yield (i, k, v, p)
        for {
          (i, k, v, p) <- xs
          // Option turns a null parse result into no element, so that entry is skipped and
          // contents stays unchanged for its key.
          r <- Option(class_2960.method_12829(p))
        } {
          contents(k) = byHavingRegistry[Rune].method_63535(r)
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // Palette index shared by all arrays of one rune, e.g. the second rune's keys go under "h1"
    // and "d1".
    var i = 0
    for {
      (k, v)    <- palette
    } {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"374$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map {
        unpackLong(_)
      }.unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Each key yields its four heap values, unzipped twice into four arrays aligned index by
      // index with h and d.
      val (p1, p2) = v.map {
        x =>
          ((heap0(x), heap1(x)),
           (heap2(x), heap3(x)))
      }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

  final override given ComponentKey[Concrete] = RuneStorage374.key
}

private[mica] object RuneStorage374 {

  import RuneShift.RuneShift

  val shift: RuneShift = 374

  /**
   * Registered under "mica:runes374" and handed to every instance through the given override.
   */
  given key: ComponentKey[RuneStorage374]
  = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes374"),
                                  classOf[RuneStorage374])
}
