/*
 * Keeps a map from long keys to Rune values, defaulting to EmptyRune, alongside four long-to-int
 * maps, and moves them in and out of saved data. readData clears every map when the "m" flag is
 * true, which is also its default. It then loads entries only if the stored "c" value equals 74.
 * writeData groups keys by rune and writes one indexed block per rune: its id, the halves of each
 * key, and four parallel heap columns.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*

/** A rune storage with shift 74. */
private[mica] case class RuneStorage74 (
  override val world: class_1937,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap,
  val heap1: Long2IntMap = new Long2IntOpenHashMap,
  val heap2: Long2IntMap = new Long2IntOpenHashMap,
  val heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage {

  // A missing key reads as EmptyRune, so writeData's removal of EmptyRune leaves unset positions
  // out.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage74

  override def readData(c: class_11368): Unit = {
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    // Only data stored with shift 74 is accepted.
    c.method_71425("c", -1L) match
      // Indices 0 to 73 are tried. A path that fails to parse yields null, and Option skips that
      // entry.
      case RuneStorage74.shift => for {
          i <- 0L until RuneStorage74.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          r <- Option(class_2960.method_12829(p))
        } do contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()
  }

  override def writeData(c: class_11372): Unit = {
    val palette = contents
      .groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("74" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // The "h" and "d" arrays stay aligned with the order of v.
      val (h, l) = v.map { _.unpackLong }.unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map { k =>
        ((heap0(k), heap1(k)), (heap2(k), heap3(k)))
      }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map { n => if n == null then 0 else n })
      c.method_71473("x" + i + "1", x1.toArray.map { n => if n == null then 0 else n })
      c.method_71473("x" + i + "2", x2.toArray.map { n => if n == null then 0 else n })
      c.method_71473("x" + i + "3", x3.toArray.map { n => if n == null then 0 else n })
      // Each rune's block gets its own suffix i.
      i += 1
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage74.key

}

private[mica] object RuneStorage74 {

  /** The shift value associated with this implementation. */
  val shift: RuneShift = 74

  /** The key wherewith to access the component. */
  lazy final given key: ComponentKey[RuneStorage74] =
    // Every instance shares the component id "mica:runes74".
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes74"),
      classOf[RuneStorage74])

}
