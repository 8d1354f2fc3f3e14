/*
 * Keeps a per-world map from long keys to runes plus four long-to-int side tables, and saves and
 * loads them as a component. Loading may first clear all five maps, then fills only the rune map,
 * and only when the stored "c" value equals the companion's shift. Saving groups keys by rune into
 * a palette and writes parallel arrays for each palette entry.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2960
import net.minecraft.storage.{ ReadView, WriteView }
import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage201(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

  override type Concrete = RuneStorage201

  // Absent keys read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView) =
    // "m" defaults to true, so a view without it still clears all five maps before loading.
    if c.method_71433("m", true)
    then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear

    // Any other value, including the -1 default when "c" is missing, leaves the maps as they are.
    c.method_71425("c", -1L) match
      case RuneStorage201.shift =>
        (0L until RuneStorage201.shift)
          .map { i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            // The identifier is looked up through the entry's "v" index, so several entries can
            // share one "p" string.
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          }
          .foreach { (i, k, v, p) =>
            // An identifier that fails to parse gives null, which Option turns into a skipped
            // entry.
            for r <- Option(class_2960.method_12829(p)) do
              contents.update(k, byHavingRegistry.method_63535(r))
          }
      case _ =>
        ()

  override def writeData(c: WriteView) =
    // Inverts the map so each non-empty rune lists every key holding it, e.g. {1→A, 2→A, 3→B}
    // gives A→[1,2] and B→[3].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469("201" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // Each key is split by unpackLong, and the halves go into the parallel arrays "h" and "d".
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) =
        v.map { x =>
          ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
        }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries come back as null and are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      // i numbers the palette entries, so every array for one rune shares the same suffix.
      i += 1

  final override given ComponentKey[Concrete] = RuneStorage201.key

private[mica] object RuneStorage201:
  val shift: RuneShift.RuneShift = RuneShift(201)

  final given key: ComponentKey[RuneStorage201] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes201"),
      classOf[RuneStorage201],
    )
