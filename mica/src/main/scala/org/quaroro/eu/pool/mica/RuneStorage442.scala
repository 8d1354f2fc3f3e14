/*
 * Keeps a world-bound map from packed long positions to runes, plus four int side tables keyed by
 * the same positions, and reads and writes them as component data. readData can first clear all
 * five maps, then loads entries only when the stored "c" value equals the shift, resolving each
 * parsed identifier through the rune registry. writeData groups positions by rune, leaves out
 * EmptyRune, and writes each rune's namespace, path, split positions and side-table values under
 * index-suffixed keys. The companion holds the shift and lazily creates the component key that
 * each instance exposes as a given.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.class_1937
import net.minecraft.class_2960

import it.unimi.dsi.fastutil.longs.{Long2IntOpenHashMap, Long2ObjectMap, Long2IntMap}
import RuneShift.RuneShift
import net.minecraft.class_11368
import net.minecraft.class_11372
import scala.collection.convert.ImplicitConversions.`map AsScala`

private[mica] case class RuneStorage442(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage442

  {
    // Lookups of absent positions return EmptyRune instead of null.
    contents.defaultReturnValue(EmptyRune)
  }

  override def readData(c: class_11368): Unit =
    // When flag "m" is absent or true, all five maps are emptied first, so loaded data replaces
    // the current contents rather than merging with them.
    if (c.method_71433("m", true))
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any other stored shift is ignored
    c.method_71425("c", -1L) match
      case RuneStorage442.shift =>
        for {
          // Reads exactly 442 indexed entries, and the stored int v picks which "p" name applies,
          // so several positions can share one name.
          i <- 0L until RuneStorage442.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          // A null parse result becomes None and the entry is skipped.
          r <- Option(class_2960.method_12829(p))
        } {
          contents(k) = byHavingRegistry[Rune].method_63535(r)
        }
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Each rune mapped to the packed positions that hold it
    val palette = (contents.groupMap(_._2)(_._1) - EmptyRune)

    var i = 0
    for { (k, v) <- palette } do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("442" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // unpackLong splits each position into two parts, written as parallel arrays "h" and "d"
      // that line up index by index with the x arrays.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null side-table values are written as 0.
      c.method_71473("x" + i + "0", x0.toArray.map[Int](x => if (x == null) 0 else x))
      c.method_71473("x" + i + "1", x1.toArray.map[Int](x => if (x == null) 0 else x))
      c.method_71473("x" + i + "2", x2.toArray.map[Int](x => if (x == null) 0 else x))
      c.method_71473("x" + i + "3", x3.toArray.map[Int](x => if (x == null) 0 else x))

      // i gives each rune one shared suffix across its namespace, path, position and x keys.
      i += 1
    end for

  final override lazy given ComponentKey[Concrete] = RuneStorage442.key

private[mica] object RuneStorage442:
  val shift: RuneShift = 442
  /**
   * Created lazily under the id mica:runes442, and the instance-level given delegates to it.
   */
  final lazy given key: ComponentKey[RuneStorage442] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes442"), classOf[RuneStorage442])
