/*
 * Keeps a world's runes in a map from long keys to Rune, plus four long-to-int maps, and saves and
 * loads them as component data. readData may clear every map first, and it loads entries only when
 * the stored "c" value equals the companion's shift. writeData groups keys by rune, leaving out
 * EmptyRune. For each group it writes the rune's identifier, its keys and the four maps' values at
 * those keys, all under one running index. The companion holds the shift and the component key.
 */
package org.quaroro.eu.pool.mica

import Duck.*

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import RuneShift.*

private[mica] case class RuneStorage90(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
  // Absent keys read back as EmptyRune rather than null, so writeData can drop EmptyRune as one
  // whole group.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage90
  override def readData(c: ReadView) =
    // The flag defaults to true, so when it is missing all five maps are emptied before loading.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    // The default of -1 never matches shift, so data without "c" falls through to the no-op case.
    c.method_71425("c", -1L) match
      case RuneStorage90.shift =>
        (for
          i <- 0L until RuneStorage90.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        yield (i, k, v, p)).foreach((i, k, v, p) =>
          val t = class_2960.method_12829(p)
          Option(t).foreach(r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          )
        )
      case _ => ()
  override def writeData(c: WriteView) =
    // For contents {1→A, 2→A, 3→B}, the palette is {A→[1,2], B→[3]}, which gives group 0 and group
    // 1.
    val palette = (contents.groupMap(_._2)(_._1) - EmptyRune)
    var i = 0
    for
      (k, v) <- palette
    do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("90" + i.toString(), ns.method_12836())
      c.method_71469("p" + i.toString(), ns.method_12832())
      val (h, l) = v.map(_.unpackLong).unzip
      c.method_71473("h" + i.toString(), h.toArray)
      c.method_71473("d" + i.toString(), l.toArray)
      // The heap arrays stay index-aligned with the h and d arrays, one entry per key in the
      // group.
      val (p1, p2) =
        v.map(x =>
            ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
          ).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries come back as null and are written as 0
      c.method_71473("x" + i.toString() + 0, x0.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473("x" + i.toString() + 1, x1.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473("x" + i.toString() + 2, x2.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473("x" + i.toString() + 3, x3.toArray.map[Int](x => if x == null then 0 else x))
      i += 1
  final override given ComponentKey[Concrete] = RuneStorage90.key
private[mica] object RuneStorage90:
  val shift = RuneShift(90)
  final given key: ComponentKey[RuneStorage90] =
    // The component key's id is mica:runes90.
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes90"), classOf[RuneStorage90]
    )
