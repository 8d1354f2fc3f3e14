/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int maps, as a registered
 * component, and saves and loads it. Loading can clear every map first, then fills contents only
 * when the stored "c" value equals the shift. Saving groups keys by rune and writes each group's
 * rune id, unpacked keys and heap values.
 */
package org.quaroro.eu.pool.mica

import Duck.mkMap
import RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage536:
  val shift: RuneShift = RuneShift(536)

  given key: ComponentKey[RuneStorage536] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes536"),
    classOf[RuneStorage536]
  )

private[mica] case class RuneStorage536(
    world: World,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
  // Absent keys read as EmptyRune, so lookups never yield null and writeData can drop the empty
  // group.
  contents.defaultReturnValue(EmptyRune)

  final override given ComponentKey[Concrete] = RuneStorage536.key

  override type Concrete = RuneStorage536

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so data without "m" replaces the current state.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    c.method_71425("c", -1) match
      // Any other stored value, including the default -1, loads nothing.
      case RuneStorage536.shift =>
        (for
          i <- 0L until RuneStorage536.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        yield (i, k, v, p))
          .foreach((i, k, v, p) =>
            val t = class_2960.method_12829(p)
            Option(t).foreach(r => contents(k) = Rune.byHavingRegistry.method_63535(r))
          )
      case _ => ()

  // One entry per distinct rune: its id, the unpacked positions and the four heap values.
  override def writeData(c: WriteView): Unit =
    // Inverts contents, e.g. {1→A, 2→A, 3→B} becomes A→[1,2], B→[3].
    val palette = contents.groupMap((_, v) => v)((k, _) => k) - EmptyRune
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = Rune.byHavingRegistry.registryFor.method_10221(k)
      c.method_71469(s"536$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Nesting the pairs lets two more unzips yield four arrays in the same order as the key
      // arrays.
      val (p1, p2) = v.map(x => heap0(x) -> heap1(x) -> (heap2(x) -> heap3(x))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // A key with no heap value reads back as null and is written as 0.
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
    }
