/*
 * Keeps a per-world component mapping long keys to runes, alongside four long-to-int tables, and
 * moves it to and from saved views. Reading may clear everything, then fills contents from
 * numbered slots only when the stored tag equals shift; writing groups keys by rune and stores
 * each group's name, split keys and table values under one index. The companion supplies that tag
 * and the component key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.given
import net.minecraft.world.World
import net.minecraft.class_2960
import it.unimi.dsi.fastutil.longs.{
  Long2IntMap,
  Long2IntOpenHashMap,
  Long2ObjectMap
}
import RuneShift.RuneShift
import net.minecraft.storage.{ReadView, WriteView}
import Duck._,
org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private[mica] case class RuneStorage529(
    world: World,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
  // Lookups of absent keys yield EmptyRune, which writeData later excludes.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage529

  override def readData(c: ReadView): Unit =
    // Unless "m" is stored as false, existing entries are wiped; otherwise loaded slots merge over
    // them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // only data stored with this storage's shift is accepted
    c.method_71425("c", -1L) match
      case RuneStorage529.shift =>
        (0L until RuneStorage529.shift)
          .map: i =>
            // Exactly 529 slots are read; an absent k or v defaults to 0, and slots sharing a v
            // share one name.
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          .foreach: (i, k, v, p) =>
            val t = class_2960.method_12829(p)
            // A name that fails to parse comes back null, so its slot is skipped.
            Option(t).foreach: r =>
              contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // For example, {1->A, 2->A, 3->B} gives {A->[1,2], B->[3]}; the EmptyRune group is dropped.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"529$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Table values follow key order, so index j in every x array matches index j in h and d.
      val (p1, p2) =
        v.map(x =>
          (
            (heap0(x), heap1(x)),
            (heap2(x), heap3(x))
          )
        ).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // boxed lookups may be null; those are stored as 0
      c.method_71473(s"x${i}0", x0.toArray.map(x => if null == x then 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if null == x then 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if null == x then 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if null == x then 0 else x))
      i += 1

  override final given ComponentKey[Concrete] = RuneStorage529.key

private[mica] object RuneStorage529:
  val shift: RuneShift = 529
  final given key: ComponentKey[RuneStorage529] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes529"),
      classOf[RuneStorage529]
    )
