/*
 * Keeps a per-world component that maps long keys to runes, plus four long-to-int heaps, and moves
 * it to and from saved data. writeData groups keys by rune and drops EmptyRune. For each palette
 * index it writes the rune's id parts, the keys split by unpackLong, and the four heap values of
 * each key. readData may clear every map first, then loads entries only when the stored count
 * equals shift.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Duck.mkMap
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.jdk.CollectionConverters.*

private[mica] object RuneStorage417:
  val shift: RuneShift = 417

  /**
   * Created once, on first use, and shared as the given key by every instance.
   */
  final lazy given key: ComponentKey[RuneStorage417] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes417"), classOf[RuneStorage417])

private[mica] case class RuneStorage417(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Lookups of absent keys return EmptyRune instead of null.
  contents defaultReturnValue EmptyRune

  override type Concrete = RuneStorage417

  override final lazy given ComponentKey[Concrete] = RuneStorage417.key

  override def readData(c: class_11368): Unit =
    // An absent flag defaults to true, so loaded data replaces the current state; a stored false
    // merges entries into the existing maps.
    if c.method_71433("m", true)
    then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // A missing count reads as -1, matches no case, and loads nothing.
    val count = c.method_71425("c", -1L)
    // only the layout with 417 entries is readable here
    count match
      case RuneStorage417.shift =>
        (0L until count)
          .map { (i: Long) =>
            val k = c.method_71425(s"k${i}", 0L)
            val v = c.method_71424(s"v${i}", 0)
            val p = c.method_71428(s"p${v}", emptyRuneKey.toString)
            (i, k, v, p)
          }.foreach {
            case (i: Long, k: Long, v: Int, p: String) =>
              val t = class_2960.method_12829(p)
              // Parsing can give null; such entries are skipped, not stored.
              Option(t).foreach { t =>
                contents.asScala.update(k, byHavingRegistry[Rune].method_63535(t))
              }
          }
      case _ => ()

  override def writeData(c: class_11372): Unit = {
    // induce palette
    val palette =
      // Example: {5→A, 9→A, 7→B, 3→EmptyRune} becomes {A→[5,9], B→[7]}; the indices follow map
      // iteration order.
      contents.asScala.groupMap(_._2)(_._1) - EmptyRune

    // write palette
    palette.zipWithIndex.foreach:
      case ((k, v), i) =>
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
        c.method_71469(s"${417}${i}", ns.method_12836())
        c.method_71469(s"p${i}", ns.method_12832())

        val (h, d) = v.map(unpackLong).unzip
        c.method_71473(s"h${i}", h.toArray)
        c.method_71473(s"d${i}", d.toArray)

        // Heap values are taken in the order of v, so each x array lines up with h and d.
        val (p1, p2) = v.map { k => ((heap0(k), heap1(k)), (heap2(k), heap3(k))) }.unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // missing heap values are written as 0
        c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
  }
