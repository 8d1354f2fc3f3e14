/*
 * Holds a per-world component that maps long keys to runes alongside four parallel long-to-int
 * maps, registered under the "mica:runes75" component key. Reading may first clear every map, then
 * loads key, index and identifier entries only when the stored "c" value matches the object's
 * shift. Writing groups keys by rune, skips the empty rune, and stores each group's identifier,
 * split keys and heap values under that group's counter.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}
import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.class_2960
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage75(
  world: World,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap,
  val heap1: Long2IntMap = new Long2IntOpenHashMap,
  val heap2: Long2IntMap = new Long2IntOpenHashMap,
  val heap3: Long2IntMap = new Long2IntOpenHashMap
)  extends AbstractRuneStorage {
  import Rune.given

  override type Concrete = RuneStorage75
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override given ComponentKey[Concrete] = RuneStorage75.key

  override def readData(c: ReadView): Unit = {
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // the stored shift has to be 75; any other value is ignored
    c.method_71425("c", -1L) match {
      case RuneStorage75.shift =>
        for {
          i <- 0L until RuneStorage75.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        } {
          val t = class_2960.method_12829(p)
          // Only identifiers that parse are stored, and a later entry with the same key overwrites
          // an earlier one.
          Option(t).foreach { x =>
            contents(k) = byHavingRegistry[Rune].method_63535(x)
          }
        }
      case _ => ()
    }
  }
  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune to keys, so {1->A, 2->A, 3->B} becomes A->[1,2] and B->[3], and
    // any EmptyRune group is removed.
    val palette = contents
      .groupMap(_._2)(_._1)
      .-(EmptyRune)
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"75$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Looks up all four heaps for each key and unzips them, so xN0 to xN3 stay index-aligned
      // with hN and dN.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map[Int](x => if (x == null) 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map[Int](x => if (x == null) 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map[Int](x => if (x == null) 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map[Int](x => if (x == null) 0 else x))
      i += 1
    }
  }
}

private[mica] object RuneStorage75 {
  val shift: RuneShift.RuneShift = RuneShift(75)
  given key: ComponentKey[RuneStorage75] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes75"), classOf[RuneStorage75])
}
