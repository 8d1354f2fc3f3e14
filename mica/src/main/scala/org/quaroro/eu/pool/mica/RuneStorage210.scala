/*
 * Stores a rune for each long position key of a world as a component, with four int maps kept
 * beside it, and moves them to and from saved data. Reading may clear all five maps, then loads
 * runes only when the stored "c" value equals shift. Writing groups positions by rune, skips the
 * empty rune, and writes the rune's id parts, the split position longs and the four heap values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.{ComponentRegistry, ComponentKey}

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}

import net.minecraft.class_1937 as World
import net.minecraft.class_11368 as ReadView
import net.minecraft.class_11372 as WriteView
import net.minecraft.class_2960 as Ident

import Duck.*

private[mica] case class RuneStorage210(
    world: World,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Positions with no entry read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage210

  override given ComponentKey[Concrete] = RuneStorage210.key

  override def readData(c: ReadView):Unit =
    // True is passed as the fallback; a false "m" keeps existing entries and merges the loaded
    // runes into them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    c.method_71425("c", -1L) match
      // With -1 as the fallback, only data whose "c" matches shift is loaded; indexes run from 0
      // until shift, and names that parse to null are skipped.
      case RuneStorage210.shift =>
        (for
          i <- 0L until RuneStorage210.shift
          k = c.method_71425("k"+i, 0L)
          v = c.method_71424("v"+i, 0)
          p = c.method_71428("p"+v, emptyRuneKey.toString)
        yield (i, k, v, p)).foreach((_, k, v, p) =>
          Option(Ident.method_12829(p)).foreach(r =>
            contents(k) = byHavingRegistry.method_63535(r)
          )
        )
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // rune -> positions holding it, without the empty rune
    val palette = contents.groupMap((k, v) => v)((k, v) => k) - EmptyRune
    // Each rune's keys share the suffix i, so every key for one palette entry has the same number.
    var i = 0
    palette.foreach((k, v) =>
      val ns = registryFor(using byHavingRegistry).method_10221(k)
      c.method_71469("210"+i, ns.method_12836)
      c.method_71469("p"+i, ns.method_12832)

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h"+i, h.toArray)
      c.method_71473("d"+i, l.toArray)

      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip: @unchecked
      val (x2, x3) = p2.unzip: @unchecked
      c.method_71473("x"+i+"0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x"+i+"1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x"+i+"2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x"+i+"3", x3.toArray.map(x => if x == null then 0 else x))

      i += 1
    )

private[mica] object RuneStorage210:
  val shift: RuneShift.RuneShift = RuneShift(210)
  /**
   * The given key under id mica:runes210 is what the class's own given ComponentKey refers to.
   */
  given key: ComponentKey[RuneStorage210] = ComponentRegistry.getOrCreate(
    Ident.method_60655("mica", "runes210"),
    classOf[RuneStorage210])
