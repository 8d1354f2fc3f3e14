/*
 * Persists a per-world component that maps long keys to runes, with four parallel long-to-int maps
 * holding extra values per key. readData can clear all five maps, then loads entries only when the
 * stored count matches shift. writeData groups keys by rune, then writes each rune's identifier
 * parts, its split keys and the four heap values for those keys as indexed arrays. The component
 * key comes from the companion.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960 as ResourceLocation
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import org.quaroro.eu.pool.mica.Duck.mkMap

private[mica] case class RuneStorage50(
  val world: World,
  val contents: Long2ObjectMap[Rune] = mkMap(),
  val heap0 : Long2IntMap = Long2IntOpenHashMap(),
  val heap1 : Long2IntMap = Long2IntOpenHashMap(),
  val heap2 : Long2IntMap = Long2IntOpenHashMap(),
  val heap3 : Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Lookups of absent keys then return EmptyRune instead of null; writeData drops that group.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage50

  override def readData(c: ReadView) =
    import c.*

    // With default true, reloading replaces all five maps rather than merging into them.
    if c.method_71433("m", true) then {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Only a stored value equal to shift (50) runs the loop; the default -1 skips loading.
    method_71425("c", -1) match
    case RuneStorage50.shift =>
      for
        i <- 0l until RuneStorage50.shift
        k  = method_71425(s"k$i", 0l)
        v  = method_71424(s"v$i", 0)
        p  = method_71428(s"p$v", emptyRuneKey.toString)
      do Option(ResourceLocation.method_12829(p)) foreach { t => contents(k) = byHavingRegistry[Rune].method_63535(t) }
    case _ => ()

  override def writeData(c: WriteView) =
    import c.*
    // Inverts contents into rune to keys, e.g. {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    for ((k, v), i) <- palette.zipWithIndex do
      val ns = registryFor[Rune] method_10221 k
      method_71469(s"50$i", ns.method_12836)
      method_71469(s"p$i" , ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      method_71473(s"h$i", h.toArray)
      method_71473(s"d$i", l.toArray)
      // Keys missing from a heap map yield that map's default return value.
      val (p1, p2) = v.map(x => ((heap0(x),heap1(x)),(heap2(x),heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

  override final given org.ladysnake.cca.api.v3.component.ComponentKey[Concrete] = RuneStorage50.key

import RuneShift.RuneShift

private[mica] object RuneStorage50:
  val shift: RuneShift = 50
  /**
   * Lazy, so the registry lookup runs on first use.
   */
  final          lazy       given key: ComponentKey[RuneStorage50] = ComponentRegistry.getOrCreate(ResourceLocation.method_60655("mica", "runes50"), classOf[RuneStorage50])
