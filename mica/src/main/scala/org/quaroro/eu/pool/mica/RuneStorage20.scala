/*
 * Holds a per-world component that maps long keys to runes, alongside four long-to-int side maps,
 * and moves it to and from saved data. readData may first clear all five maps, then fills contents
 * only when the stored count equals shift. writeData groups keys by rune and writes each group
 * under a numbered palette index: the rune's id, its keys split in two, and the four side-map
 * values for each key. The component key is created once in the companion object.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import Duck.*
import scala.jdk.CollectionConverters.*
import RuneShift.RuneShift
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.`class_11368`
import net.minecraft.`class_11372`
import net.minecraft.`class_2960`

private[mica] case class RuneStorage20(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage20

  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: `class_11368`): Unit = {
    // The flag defaults to true, so data without it replaces all five maps; a stored false keeps
    // existing entries and merges into them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Entries are read only when the stored count equals shift (20); a missing count reads as -1
    // and loads nothing.
    c.method_71425("c", -1) match {
      case RuneStorage20.shift => for {
        i <- Range.Long(0, RuneStorage20.shift, 1)
        k = c.method_71425("k" + i, 0L)
        v = c.method_71424("v" + i, 0)
        p = c.method_71428("p" + v, emptyRuneKey.toString)
        // Option drops ids that fail to parse, so those entries are skipped rather than stored.
        t <- Option(class_2960.method_12829(p))
      } contents.asScala(k) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()
    }
  }

  override def writeData(c: `class_11372`): Unit = {
    // Inverts the map so each distinct rune lists the keys holding it, e.g. keys 5 and 9 both
    // holding rune A give A -> (5, 9); EmptyRune entries are not written.
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("20" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Each key is split by unpackLong into two ints kept in key order, so index j of h and d
      // describes the same key.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // Side-map values are gathered in the same key order as h and d, so the four x arrays line
      // up with them.
      val (p1, p2) = v.map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
      i += 1
    }
  }

  override final given ComponentKey[Concrete] = RuneStorage20.key
}

private[mica] object RuneStorage20 {
  val shift: RuneShift = 20

  /**
   * Created under the id mica:runes20 and returned by the instance's given key.
   */
  final given key: ComponentKey[RuneStorage20] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes20"), classOf[RuneStorage20])
}
