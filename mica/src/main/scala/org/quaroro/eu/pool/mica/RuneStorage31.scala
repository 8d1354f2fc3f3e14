/*
 * Keeps a per-World component that maps long keys to Rune values, with four long-to-int side maps
 * over the same keys, and moves that state through save views. readData may clear all five maps,
 * then fills contents only when the "c" value matches RuneStorage31.shift. writeData groups keys
 * by Rune, leaving out EmptyRune, and writes one numbered block per Rune with its registry id,
 * split keys and side-map values. The component key is registered lazily under mica:runes31.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions._

import org.ladysnake.cca.api.v3.component.ComponentKey

import it.unimi.dsi.fastutil.longs._

import net.minecraft._
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage31(
  val world: World,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap,
  val heap1: Long2IntMap = new Long2IntOpenHashMap,
  val heap2: Long2IntMap = new Long2IntOpenHashMap,
  val heap3: Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage {
  // Keys that are absent read back as EmptyRune, and writeData drops that group, so such keys are
  // never written.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage31

  override def readData(c: ReadView): Unit = {
    // Flag "m" defaults to true. When it is false, read entries are merged over the existing state
    // instead of replacing it.
    if (c.method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }

    // only format version 31 is understood
    val entries = c.method_71425("c", -1) match {
      // Any other value, including the -1 default when "c" is missing, reads nothing.
      case RuneStorage31.shift => for (
          i <- 0L until RuneStorage31.shift;
          k = c.method_71425("k" + i, 0);
          v = c.method_71424("v" + i, 0);
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        ) yield (i, k, v, p)
      case _ => IndexedSeq.empty
    }

    // A null parse result becomes None through Option, so that entry is skipped.
    for ((i, k, v, p) <- entries; r <- Option(class_2960.method_12829(p)))
      contents(k) = Rune.byHavingRegistry.method_63535(r)
  }

  override def writeData(c: WriteView): Unit = {
    // For example, {1->A, 2->A, 3->B} becomes A->[1,2] and B->[3].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // The counter i ties together every key written for one palette group.
    var i = 0

    palette.foreach((k, v) => {
      val ns = registryFor(Rune.byHavingRegistry).method_10221(k)

      c.method_71469("31" + i, ns.method_12836)
      c.method_71469(s"p" + i, ns.method_12832)

      // Each key is split into two halves, giving h and d arrays that stay parallel to v.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // missing heap entries come back as null and are written as 0
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
      i += 1
    })

  }

  /**
   * The key resolves lazily from the companion object.
   */
  final override lazy given ComponentKey[Concrete] = RuneStorage31.key

}

private[mica] object RuneStorage31 {
  val shift = RuneShift(31)

  final lazy given key: ComponentKey[RuneStorage31] = {
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes31"), classOf[RuneStorage31])
  }
}
