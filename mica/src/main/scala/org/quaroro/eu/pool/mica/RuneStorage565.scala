/*
 * Persists a per-world map from long keys to runes, with four parallel long-to-int side tables, as
 * a component registered under the key defined in the companion object. On read, it can clear all
 * five maps and then load entries only when the stored count equals the companion's shift value.
 * On write, it groups keys by rune into numbered palette slots and emits each slot's keys and
 * side-table values as parallel arrays.
 */
package org.quaroro.eu.pool.mica
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions._
import scala.language.unsafeNulls

import RuneShift.RuneShift

private[mica] case class RuneStorage565(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage {
  // Absent keys looked up through the fastutil map yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage565
  final override given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage565.key
  override def readData(c: ReadView): Unit = {
    // The "m" flag, read with fallback true, decides whether existing state is wiped before
    // loading or merged into.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    (c.method_71425("c", -1L): @unchecked) match {
      // A stable-identifier pattern that matches only a stored "c" of exactly 565, so the loop
      // runs for i = 0 to 564; any other value loads nothing.
      case RuneStorage565.shift =>
        for {
          i <- 0L until RuneStorage565.shift
          k = c.method_71425(f"k$i", 0L)
          v = c.method_71424(f"v$i", 0)
          p = c.method_71428(f"p$v", emptyRuneKey.toString)
          // Names that fail to parse give null, so Option drops that entry.
          r <- Option(class_2960.method_12829(p))
        } contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()
    }
  }
  override def writeData(c: WriteView): Unit = {
    // Builds a map from each rune to all its keys, then drops EmptyRune so placeholder entries are
    // not written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(f"565$i", ns.method_12836())
      c.method_71469(f"p$i", ns.method_12832())
      // Splits every key into a pair, keeping h and d in the same order as v.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(f"h$i", h.toArray)
      c.method_71473(f"d$i", l.toArray)
      // Fetches the four side-table values per key in that same order, so the x arrays line up
      // index for index with h and d.
      val (p1, p2) = v.map(j => ((heap0(j), heap1(j)), (heap2(j), heap3(j)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(f"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(f"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(f"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(f"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
}

private[mica] object RuneStorage565 {
  given key: ComponentKey[RuneStorage565] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes565"), classOf[RuneStorage565])
  /**
   * The entry count that readData requires in the "c" field before loading.
   */
  val shift: RuneShift = 565
}
