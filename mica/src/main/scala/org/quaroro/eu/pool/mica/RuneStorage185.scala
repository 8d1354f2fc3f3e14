/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int heap maps, and moves them
 * through read and write views. Reading may first clear all maps, then fills contents only when
 * the stored count matches shift. Writing groups keys by rune into an indexed palette.
 */
package org.quaroro.eu.pool.mica

import collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap}

import RuneShift.RuneShift

private[mica] case class RuneStorage185(
    world: World,

    contents: Long2ObjectMap[Rune] = Duck.mkMap(),

    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
  ) extends AbstractRuneStorage:

  override type Concrete = RuneStorage185

  // Lookups of absent keys yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData (c: ReadView): Unit =
    // The "m" flag defaults to true, so a view without it still clears all five maps.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // A missing "c" reads as -1 and loads nothing.
    c.method_71425("c", -1L) match
      case RuneStorage185.shift =>
        for
          i <- 0L until RuneStorage185.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString())

          // Option skips ids that fail to parse, leaving that key unset.
          r <- Option(class_2960.method_12829(p))
        do contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // For example, {1->A, 2->A, 3->EmptyRune} becomes {A->[1,2]}, written under index 0.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    for ((k, v), i) <- palette.zipWithIndex do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)

      c.method_71469("185" + i, ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      // unpackLong splits each key into two parts, stored as parallel arrays in the order of v.
      val (h, l) = v.map(unpackLong).unzip

      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // Heap values follow that same key order, so the x arrays line up with h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip

      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // missing heap entries come back as null and are stored as 0
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))

  final override given ComponentKey[Concrete] = RuneStorage185.key

private[mica] object RuneStorage185:
  val shift: RuneShift = RuneShift(185)

  final given key: ComponentKey[RuneStorage185] =
    // The id mica:runes185 names this component type.
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes185"), classOf[RuneStorage185])
