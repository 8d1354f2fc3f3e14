/*
 * Keeps a per-world map from packed long positions to runes, plus four position-to-int maps, and
 * saves and loads it as a component. writeData groups positions by rune into numbered palette
 * entries. readData can first wipe all five maps, then loads entries only when the stored "c"
 * value matches this class's shift.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960
import net.minecraft.storage.*
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.*

import scala.jdk.CollectionConverters.*

private[mica] case class RuneStorage465 (
    val world: World,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    val heap0: Long2IntMap = new Long2IntOpenHashMap(),
    val heap1: Long2IntMap = new Long2IntOpenHashMap(),
    val heap2: Long2IntMap = new Long2IntOpenHashMap(),
    val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage465

  // Lookups for absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so data missing the flag also replaces all existing entries.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }
    c.method_71425("c", -1L) match {
      case RuneStorage465.shift =>
        for {
          i <- 0L until RuneStorage465.shift
          k = c.method_71425(f"k${i}", 0L)
          v = c.method_71424(f"v${i}", 0)
          // The rune name is looked up by the int read for this entry, so several entries can
          // share one stored name.
          p = c.method_71428(f"p${v}", emptyRuneKey.toString)
        } {
          // A string that fails to parse gives null, which Option turns into a skipped entry.
          Option(class_2960.method_12829(p)).foreach(r => {
            contents.asScala.update(k, byHavingRegistry[Rune].method_63535(r))
          })
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Group positions by rune; each palette entry stores its id, packed positions and heap values
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach((k, v) => {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(f"465${i}", ns.method_12836)
      c.method_71469(f"p${i}", ns.method_12832)
      // Each position is split into two parts, stored as parallel arrays.
      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473(f"h${i}", h.toArray)
      c.method_71473(f"d${i}", l.toArray)
      // The four int values per position stay in the same order as the position arrays.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(f"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(f"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(f"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(f"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    })
  }

  final override given ComponentKey[Concrete] = RuneStorage465.key
}

private[mica] object RuneStorage465 {
  val shift: RuneShift.RuneShift = RuneShift(465)
  final given key: ComponentKey[RuneStorage465] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes465"), classOf[RuneStorage465])
}
