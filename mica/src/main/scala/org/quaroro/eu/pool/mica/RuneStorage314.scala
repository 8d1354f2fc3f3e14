/*
 * Keeps, for one world, a map from long keys to Rune values plus four long-to-int maps, and saves
 * and loads them as keyed entries. readData may clear every map first, then fills contents only
 * when the stored "c" entry matches the companion's shift value. writeData groups keys by Rune and
 * writes one indexed set of entries per group.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage314 (
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage314
  // Absent keys read as EmptyRune rather than null, which lets writeData drop empty slots as a
  // single group.
  contents.defaultReturnValue(EmptyRune)

  override def readData (c:class_11368): Unit = {
    import c.*

    // With "m" set (default true), loading replaces the current state instead of merging into it.
    if (method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }

    // Only the 314-entry layout is understood
    method_71425("c", -1L) match {
      case RuneStorage314.shift =>
        (0L until RuneStorage314.shift).map { i =>
          val k = method_71425("k" + i, 0L)
          val v = method_71424("v" + i, 0)
          // The identifier is looked up by v, so entries with the same v share one string.
          val p = method_71428("p" + v, emptyRuneKey.toString())
          (i, k, v, p)
        }.foreach { case (_, k, _, p) =>
          val t = class_2960.method_12829(p)
          // A null parse result is skipped, leaving that key unchanged.
          Option(t).foreach { r => contents(k) = byHavingRegistry[Rune].method_63535(r) }
        }
      case _ =>
    }

  }
  override def writeData (c:class_11372): Unit = {

    // Inverts contents: {1→A, 2→A, 3→B} becomes A→[1,2], B→[3], minus any EmptyRune group.
    val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)

    var i = 0
    for ((k, data) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("314" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // unpackLong splits each key into two parts, written as the parallel arrays "h" and "d".
      val (h, l) = (for (x <- data) yield unpackLong(x)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = (for (x <- data) yield (
        (heap0(x), heap1(x)),
        (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // These arrays line up by position with "h" and "d"; a null value is written as 0.
      c.method_71473("x" + i + "0", x0.toArray.map{ _ match { case null => 0; case n => n.toInt}})
      c.method_71473("x" + i + "1", x1.toArray.map{ _ match { case null => 0; case n => n.toInt}})
      c.method_71473("x" + i + "2", x2.toArray.map{ _ match { case null => 0; case n => n.toInt}})
      c.method_71473("x" + i + "3", x3.toArray.map{ _ match { case null => 0; case n => n.toInt}})
      i += 1
    }


  }

  final override given ComponentKey[Concrete] = RuneStorage314.key
}

private[mica] object RuneStorage314 {
  val shift: RuneShift.RuneShift = RuneShift(314)

  /**
   * Registered once under "mica:runes314"; both the given instance and the component key use it.
   */
  given key: ComponentKey[RuneStorage314] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes314"), classOf[RuneStorage314])

}
