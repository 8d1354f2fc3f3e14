/*
 * Keeps a rune for each long key, plus four long-to-int side maps, and moves them to and from save
 * views. readData may first clear all five maps, then rebuilds runes only when the value under "c"
 * equals the shift constant. writeData groups keys by rune and writes each group under its own
 * index: first the rune's id, then the keys split by unpackLong, then the four side values as
 * parallel arrays. The companion's component key is how the component registry finds this storage.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import org.quaroro.eu.pool.mica.Duck.mkMap

private[mica] case class RuneStorage661(
    world: World,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // A missing key reads as EmptyRune, and writeData drops that rune from the palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage661

  override def readData(c: ReadView): Unit =
    // A true flag wipes all five maps before loading, and so does an absent one, because true is
    // the default.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    c.method_71425("c", -1L) match
      case RuneStorage661.shift =>
        for
          i <- 0L until RuneStorage661.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do
          val t = class_2960.method_12829(p)
          // An id that fails to parse leaves that key unset, so it still reads as EmptyRune.
          if t != null then
            contents(k) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()
    end match
  end readData

  override def writeData(c: WriteView): Unit =
    val palette = contents
      .groupMap(_._2)(_._1)
      .-(EmptyRune)

    // each rune type is written under its own palette index
    var i = 0
    for ((k, v) <- palette) do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"661$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Each key is split into two ints so it fits int arrays, and position j in h, d and every x
      // array refers to the same key.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // A null side value is written as 0.
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x: Int))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x: Int))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x: Int))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x: Int))
      i += 1
  end writeData

  override final given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage661.key

private[mica] object RuneStorage661:
  val shift: RuneShift.RuneShift = RuneShift(661)

  /** the CCA [[ComponentKey]] of this storage */
  given key: ComponentKey[RuneStorage661] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes661"),
    classOf[RuneStorage661],
  )
