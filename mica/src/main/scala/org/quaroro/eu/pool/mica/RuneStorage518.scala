/*
 * Keeps a map from long keys to runes plus four long-to-int maps, and moves them to and from save
 * data. Reading clears every map when the "m" flag is set or absent. It then fills runes only when
 * the stored "c" value equals the companion's shift. Writing groups keys by rune, so each rune's
 * registry id is written once, next to its keys and their four heap values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.given

private[mica] case class RuneStorage518(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:

  override type Concrete = RuneStorage518

  final override given ComponentKey[Concrete] = RuneStorage518.key

  // Lookups of absent keys give EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // A missing "m" flag counts as true, so by default the loaded data replaces the current state
    // instead of merging into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // This is an equality check against a stable identifier. Any other value, including the -1
    // default when "c" is absent, loads no entries.
    c.method_71425("c", -1L) match
      case RuneStorage518.shift =>
        for
          i <- 0L until RuneStorage518.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          // The id string is found through the value index v, so entries with the same v share one
          // id.
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do
          val t = class_2960.method_12829(p)
          // A null parse result is skipped, leaving that key unset in contents.
          Option(t).foreach: r =>
            contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()
  end readData

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to keys and drops EmptyRune, so those entries are never written.
    val palette = contents
      .groupMap(_._2)(_._1)
      .-(EmptyRune)

    // i numbers the palette entries, and every array and string written for one rune uses the same
    // suffix i.
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(using byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"${RuneStorage518.shift}$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      // unpackLong splits each key into two parts stored as parallel arrays, so position j in h$i
      // and d$i is the same key.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Heap values follow the same key order as h and d, so position j in each x array belongs to
      // key j.
      val (p1, p2) = v.map(x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      ).unzip

      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // missing heap entries come back as null and are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

      i = i + 1
  end writeData
end RuneStorage518

private[mica] object RuneStorage518:

  /**
   * Compared with the stored "c" in readData, and interpolated as the prefix of the namespace
   * entry in writeData.
   */
  val shift: RuneShift.RuneShift = RuneShift(518)

  /**
   * The component is registered under the id "mica:runes518".
   */
  final given key: ComponentKey[RuneStorage518] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes518"),
      classOf[RuneStorage518]
    )
end RuneStorage518
