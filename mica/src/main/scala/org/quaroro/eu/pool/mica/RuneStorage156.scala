/*
 * Holds a world component that maps long keys to Rune values, alongside four long-to-int maps, and
 * is registered under the "mica"/"runes156" component key. Reading can clear all five maps first,
 * and it loads entries only when the stored "c" value equals shift. Writing inverts contents into
 * one group of keys per rune and writes each group under names indexed by a running counter.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.world.World

import scala.jdk.CollectionConverters.*
import Duck.*
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.util.Identifier
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView

private[mica] object RuneStorage156 {
  val shift: RuneShift.RuneShift = RuneShift(156)
  final given key: ComponentKey[RuneStorage156] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes156"), classOf[RuneStorage156])
}
private[mica] case class RuneStorage156(
  override val world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
  // Missing keys read as EmptyRune rather than null, and writeData relies on that same value to
  // drop empty entries.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage156
  final override given ComponentKey[Concrete] = RuneStorage156.key

  // TODO: Fixme
  override def readData(c: ReadView) =
    // With the "m" flag true (the default), every map is emptied so the read replaces state rather
    // than merging into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear(); heap1.clear()
      heap2.clear(); heap3.clear()
    c.method_71425("c", -1L) match
      // This matches by equality against the stable identifier, so any other value, including the
      // -1L default, falls through to the no-op case.
      case RuneStorage156.shift =>
        (for i <- 0L until RuneStorage156.shift yield
          val k = c.method_71425(s"k$i", 0L)
          val v = c.method_71424(s"v$i", 0)
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        ).foreach:
          // Only the key and the identifier string are used; the index and v are ignored here.
          case (_, k, _, p) =>
            val t = Identifier.method_12829(p)
            // unparsable identifiers are skipped
            Option(t).foreach: r =>
              contents.asScala.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  // TODO: Fixme
  override def writeData(c: WriteView) =
    // Groups keys by rune, for example {1→A, 2→A, 3→Empty} becomes {A→[1,2]}.
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"156$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // Splits each key into two parts, keeping h and l aligned with v's order.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // For every key, one value is taken from each of the four heaps, in the same order as h and
      // l.
      val (p1, p2) = v.map(x => (((heap0(x), heap1(x)), (heap2(x), heap3(x))))).unzip
      val ((x0, x1), (x2, x3)) = (p1.unzip, p2.unzip)
      c.method_71473(s"x${i}0", (x0.toArray).map:
        case null => 0
        case x => x)
      c.method_71473(s"x${i}1", (x1.toArray).map:
        case null => 0
        case x => x)
      c.method_71473(s"x${i}2", (x2.toArray).map:
        case null => 0
        case x => x)
      c.method_71473(s"x${i}3", (x3.toArray).map:
        case null => 0
        case x => x)
      i += 1
