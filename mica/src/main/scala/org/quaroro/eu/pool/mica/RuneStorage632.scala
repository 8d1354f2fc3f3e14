/*
 * Keeps a per-world map from packed long keys to runes, plus four int maps keyed the same way, and
 * moves them through read and write views. readData may clear all five maps, then loads entries
 * only when the stored value under "c" equals shift. writeData groups keys by rune and writes each
 * group's name parts, split keys and heap values.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import scala.collection.convert.ImplicitConversions.*

import RuneShift.RuneShift

private[mica] case class RuneStorage632(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Absent keys read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage632

  final override given ComponentKey[Concrete] = RuneStorage632.key

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so all five maps are emptied before loading unless it is stored
    // as false.
    if c.method_71433("m", true) then
      contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear();

    // A missing value gives -1, which never matches shift, so nothing is loaded.
    c.method_71425("c", -1L) match
      case RuneStorage632.shift =>
        for
          i <- 0L until RuneStorage632.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do
          // Identifiers that fail to parse give null, and Option skips them.
          Option(class_2960.method_12829(p)).foreach(t => contents(k) = byHavingRegistry[Rune].method_63535(t))
      case _ => ()

  override def writeData(c: WriteView): Unit = {
    import Defs.unpackLong

    // Inverts contents, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}; the EmptyRune group is
    // dropped.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0

    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"632$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Heap values follow the key order, so index j of every x array matches index j of h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // absent heap entries come back as null and are written as 0
      extension (x: Integer)
        def nz: Int = if x == null then 0 else x
      c.method_71473(s"x${i}0", x0.toArray.map(_.nz))
      c.method_71473(s"x${i}1", x1.toArray.map(_.nz))
      c.method_71473(s"x${i}2", x2.toArray.map(_.nz))
      c.method_71473(s"x${i}3", x3.toArray.map(_.nz))

      // Each rune group gets its own suffix.
      i += 1
  }

private[mica] object RuneStorage632:
  val shift: RuneShift = 632
  final given key: ComponentKey[RuneStorage632] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes632"), classOf[RuneStorage632])
