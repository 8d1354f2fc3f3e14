/*
 * Keeps, for one world, a map from long keys to Rune values plus four parallel long-to-int tables,
 * as a Cardinal Components component. readData can clear everything, then rebuilds entries only
 * when the stored "c" value equals shift. writeData groups keys by rune and, for each rune, writes
 * its id, its keys split by unpackLong, and the four table values for each key.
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

private[mica] case class RuneStorage451(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:

  // Absent keys read back as EmptyRune, which writeData then drops from its palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage451

  override def readData(c: class_11368): Unit =
    // A missing "m" flag counts as true, so loading replaces the state instead of merging into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any other value, including the -1 default when "c" is absent, leaves the entries unchanged.
    c.method_71425("c", -1L) match
      case RuneStorage451.shift =>
        for {
          i <- 0L until RuneStorage451.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString())
        } {
          // Identifiers that fail to parse give null and are skipped, so a bad "p" string loses
          // only that entry.
          Option(class_2960.method_12829(p)).foreach { rk =>
            contents(k) = byHavingRegistry[Rune].method_63535(rk)
          }
        }
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Each distinct rune maps to the keys that hold it, so {1→A, 2→A} gives A→[1, 2].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0

    palette.foreach { (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"${RuneStorage451.shift}$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // A key absent from a table yields fastutil's default return value, which is 0 unless it was
      // set elsewhere.
      val (p1, p2) = v.map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }

  override given ComponentKey[Concrete] = RuneStorage451.key

private[mica] object RuneStorage451:
  val shift: RuneShift.RuneShift = RuneShift(451)
  given key: ComponentKey[RuneStorage451] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes451"), classOf[RuneStorage451])
