/*
 * Keeps a per-world map from long keys to Rune values, plus four long-to-int side tables, under
 * the component key "mica:runes619". readData can clear all five maps first. It then fills
 * contents from indexed entries, but only when the stored "c" marker equals shift. writeData
 * groups the non-empty entries by rune and writes one indexed block of parallel arrays per rune.
 * The companion object supplies shift and the key that every instance's given resolves to.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage619(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage619
  final override lazy given ComponentKey[Concrete] = RuneStorage619.key
  // Absent keys read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit = {
    // The flag defaults to true, so data without "m" replaces every map rather than merging into
    // it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // The match has one reading case, so only a "c" value equal to shift is read; any other value
    // reads nothing.
    c.method_71425("c", -1L) match
      case RuneStorage619.shift =>
        (0L until RuneStorage619.shift)
          .map(i => {
            // Entry i keeps its key under "k"+i and an index under "v"+i. The id string is fetched
            // through that index: for example, v=3 reads "p3", falling back to the empty rune's
            // id.
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          })
          .foreach((i, k, v, p) => {
            val t = class_2960.method_12829(p)
            // Strings that fail to parse give null and are skipped. Parsed ids are resolved
            // through the given Rune registry and stored under k, replacing any entry already
            // there.
            Option(t).foreach(r => contents(k) = summon[class_2385[Rune]].method_63535(r))
          })
      case _ => ()
  }
  override def writeData(c: class_11372): Unit = {
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Block suffix, advanced once per distinct rune, so blocks are numbered 0, 1, 2 in palette
    // iteration order.
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("619" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Each key is split into two parts written as the parallel arrays "h"+i and "d"+i, so index
      // j in both arrays belongs to the same key.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // The four heap values are gathered in the same key order as h and d, giving four more
      // parallel arrays x{i}0 to x{i}3.
      val (p1, p2) = v.map(x => ((heap0.apply(x), heap1.apply(x)), (heap2.apply(x), heap3.apply(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

private[mica] object RuneStorage619:
  val shift: RuneShift.RuneShift = 619
  /**
   * Created lazily on first use and shared by every instance through the class's given.
   */
  final lazy given key: ComponentKey[RuneStorage619] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes619"),
    classOf[RuneStorage619]
  )
