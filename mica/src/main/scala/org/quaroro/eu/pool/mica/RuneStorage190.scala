/*
 * Holds a per-world component that maps long keys to Rune values, with four long-to-int side
 * tables keyed the same way, and moves it to and from saved views. readData can clear all five
 * maps, then rebuilds rune entries from per-index keys and registry identifiers only when the
 * stored count equals 190. writeData groups keys by rune into a palette without EmptyRune and
 * writes, per palette slot, the rune's identifier parts, the keys split by unpackLong and the side
 * tables' values in matching order.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import net.minecraft.{registry, util}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private [mica] case class RuneStorage190(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends
  AbstractRuneStorage:

  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // The flag defaults to true when absent; if false, loaded entries merge into existing ones.
    if c.method_71433("m", true) then
      contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    c.method_71425("c", -1L) match
      // Any other count, including the -1 default, loads nothing.
      case RuneStorage190.shift =>
        val xs =
          for i <- 0L until RuneStorage190.shift yield
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
        for (i, k, v, p) <- xs do
          val t = Identifier.method_12829(p)
          // an unparsable identifier leaves the entry untouched
          Option(t).foreach(r => contents(k) = summon[registry.Registry[Rune]].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // For example, keys 1 and 5 both holding rune A give A -> [1, 5].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("190" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Splitting each key yields two parallel arrays, index-aligned with the heap arrays below.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x))
      i += 1

  override type Concrete = RuneStorage190
  override lazy final given ComponentKey[Concrete] = RuneStorage190.key

private [mica] object RuneStorage190:
  val shift: RuneShift.RuneShift = 190
  final given key: ComponentKey[RuneStorage190] = ComponentRegistry.getOrCreate(
    util.Identifier.method_60655("mica", "runes190"),
    classOf[RuneStorage190]
  )
