/*
 * Keeps a per-world map from long position keys to runes, plus four long-to-int side maps, and
 * saves and loads them through the component read and write views. readData optionally clears all
 * five maps, then loads entries only when the stored "c" value equals the companion's shift.
 * writeData groups positions by rune into a palette and writes one numbered block of arrays per
 * palette entry. The companion holds the shift constant and the component key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private[mica] case class RuneStorage52(
  val world: World,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Lookups of unset positions yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage52

  final override given ComponentKey[Concrete] = RuneStorage52.key

  override def readData(c: ReadView) = {
    // The flag falls back to true, so all five maps are cleared unless "m" is stored as false, in
    // which case loaded entries merge into existing data.
    if c.method_71433("m", true)then {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any other value, including the -1 fallback, loads nothing.
    c.method_71425("c", -1L) match {
      case RuneStorage52.shift =>
        (0L until RuneStorage52.shift)
          .map { i =>
            val k = c.method_71425(s"k${i}", 0L)
            val v = c.method_71424(s"v${i}", 0)
            // the palette entry is looked up by the stored value index
            val p = c.method_71428(s"p${v}", emptyRuneKey.toString())
            (i, k, v, p)
          }
          .foreach {
            case (i, k, v, p) =>
              // Strings that fail to parse give null and are skipped.
              Option(class_2960.method_12829(p)).foreach { p =>
                contents.update(k, byHavingRegistry[Rune].method_63535(p))
              }
          }
      case _ => ()
    }
  }

  override def writeData(c: WriteView) = {
    // Positions sharing a rune are collected under it, e.g. 5→A and 9→A give A→[5, 9]; EmptyRune
    // entries are dropped.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach {
      case (k, v) =>
        val ns = registryFor(byHavingRegistry[Rune])
          .method_10221(k)
        c.method_71469(s"52${i}", ns.method_12836)
        c.method_71469(s"p${i}", ns.method_12832)
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473(s"h${i}", h.toArray)
        c.method_71473(s"d${i}", l.toArray)
        // Each position's four side-map values are paired, then unzipped twice into four arrays
        // aligned with the h and d arrays.
        val (p01, p23) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x0, x1)   = p01.unzip
        val (x2, x3)   = p23.unzip
        c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1
    }
  }
}

private[mica] object RuneStorage52 {
  import RuneShift.RuneShift

  /**
   * Acts both as the expected "c" marker and as the number of slots read.
   */
  val shift: RuneShift = 52

  given key: ComponentKey[RuneStorage52] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes52"),
      classOf[RuneStorage52],
    )
}
