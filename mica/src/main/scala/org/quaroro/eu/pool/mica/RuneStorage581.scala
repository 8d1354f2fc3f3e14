/*
 * Keeps a world's rune per packed long position, plus four int values per position in parallel
 * maps, and saves and loads them through a component key. readData rebuilds the rune map from
 * numbered slots. writeData groups positions by rune and writes one numbered palette entry per
 * rune, with the positions and their four int values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

import RuneShift.*

private[mica] case class RuneStorage581(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Absent positions read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage581

  override def readData(c: class_11368): Unit =
    // "m" defaults to true, so input without it replaces all state; only an explicit false keeps
    // existing entries and overlays the loaded ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // The count "c" must equal shift; any other value, including a missing one (-1), skips
    // loading.
    c.method_71425("c", -1) match
      case RuneStorage581.shift =>
        for
          i <- 0L until RuneStorage581.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          // Unparseable identifiers give null, so Option drops that slot; a missing "p" entry
          // falls back to emptyRuneKey's text.
          r <- Option(class_2960.method_12829(p))
        do contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // one palette entry per distinct rune, holding all positions that carry it
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Numbers palette entries from 0, so the second rune writes "p1", "h1", "d1" and "x10" to
    // "x13".
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"581$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Index j of h and d both belong to the same position.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v
        .map: x =>
          ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // A null heap lookup is written as 0, so each x array stays as long as h.
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x eq null then 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x eq null then 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x eq null then 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x eq null then 0 else x.intValue))
      i += 1

  override given ComponentKey[Concrete] = RuneStorage581.key
end RuneStorage581

private[mica] object RuneStorage581:
  /**
   * Both the expected "c" value and the number of slots readData loads.
   */
  val shift: RuneShift.RuneShift = RuneShift(581)

  given key: ComponentKey[RuneStorage581] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes581"),
      classOf[RuneStorage581]
    )
end RuneStorage581
