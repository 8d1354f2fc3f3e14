/*
 * Keeps a per-world map from long position keys to runes, plus four long-to-int side tables, and
 * moves them to and from a save view. readData may clear everything first, then takes entries only
 * when the stored "c" value equals the companion's shift. writeData groups positions by rune, so
 * each non-empty rune is written once with its positions and side-table values.
 */
package org.quaroro.eu.pool.mica
import scala.collection.convert.ImplicitConversions.*
import Defs.{*, given}
import RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage228
(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Missing positions read back as EmptyRune instead of null, which is why writeData drops it from
  // the palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage228
  import RuneStorage228.*
  override def readData(c: ReadView): Unit = {
    // With the "m" value true or absent, the old contents and all four tables are emptied, so the
    // read replaces rather than merges.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    val x = c.method_71425("c", -1)
    // only data stored with this storage's shift is accepted
    val data = x match {
      case RuneStorage228.shift => for {
        i <- 0L until RuneStorage228.shift
        k = c.method_71425("k"+i, 0)
        v = c.method_71424("v"+i, 0)
        // The name is looked up by the read value v, not by i, and an absent name falls back to
        // the empty rune key.
        p = c.method_71428(s"p$v", emptyRuneKey.toString)
      } yield (i, k, v, p)
      case _ => IndexedSeq.empty
    }
    data.foreach {
      case (i, k, v, p) =>
        val t = class_2960.method_12829(p)
        // A name that does not parse gives null and is skipped, leaving that position unset.
        Option(t).foreach{ t =>
          contents(k) = byHavingRegistry[Rune].method_63535(t)
        }
    }
  }
  override def writeData(c: WriteView): Unit = {
    // For example, contents {1→A, 2→A, 3→B} becomes {A→[1, 2], B→[3]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for((k, v) <- palette) {
      val ns = registryFor[Rune]
        .method_10221(k)
      c.method_71469(s"228$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v
        .map(unpackLong)
        .unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) =
        // A position absent from a table reads as the fastutil default of 0.
        v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
          .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
  final override given ComponentKey[Concrete] = RuneStorage228.key
}

private[mica] object RuneStorage228 {
  val shift: RuneShift = RuneShift(228)
  /**
   * Registered on first access under mica:runes228.
   */
  final lazy given key: ComponentKey[RuneStorage228] = {
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes228"), classOf[RuneStorage228])
  }
}
