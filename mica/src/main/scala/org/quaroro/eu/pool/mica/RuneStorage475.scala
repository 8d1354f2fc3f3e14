/*
 * Stores Rune values by long key, plus four parallel int maps (heap0 to heap3) keyed the same way.
 * writeData groups keys by rune into a palette and, for each entry i, writes the rune's registry
 * id parts, its keys split by unpackLong, and the four heap values in matching order. readData
 * loads entries only when the stored "c" value equals shift. Both the class and its given use the
 * companion's key.
 */
package org.quaroro.eu.pool.mica

import scala.language.implicitConversions
import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960
import net.minecraft.storage.WriteView
import net.minecraft.storage.ReadView
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import Duck.*
import RuneShift.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.world.World

private[mica] case class RuneStorage475(world: World,
                                        contents: Long2ObjectMap[Rune] = mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap())
  extends AbstractRuneStorage:
  // Missing keys read as EmptyRune, which lets writeData drop them by removing EmptyRune from the
  // palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage475
  override def readData(c: ReadView): Unit =
    // Maps are cleared only when the flag for "m" is true; otherwise loaded entries are added on
    // top of existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any "c" value other than 475, including the -1 default, skips loading entirely.
    c.method_71425("c", -1L) match
      case RuneStorage475.shift =>
        for
          i <- 0L until RuneStorage475.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          // Entry i's value v selects which "p" string is read; if method_12829 returns null for
          // it, key k is left unchanged.
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do
          val t = class_2960.method_12829(p)
          if t != null then
            contents(k) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Example: {1->A, 2->A, 3->B} gives palette {A->[1,2], B->[3]}, and i follows the palette's
    // iteration order.
    val palette = contents.groupMap(_(1)){_(0)} - EmptyRune

    var i = 0
    for ((k, v) <- palette) do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"475$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Each key becomes two ints, written as the parallel arrays "h" and "d".
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Heap values follow the order of v, so position j in each x array matches position j in h
      // and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)),(heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // missing (null) heap values are written as 0
      c.method_71473(s"x${i}0", x0.toArray[Integer].map {x => if x eq null then 0 else x})
      c.method_71473(s"x${i}1", x1.toArray[Integer].map {x => if x eq null then 0 else x})
      c.method_71473(s"x${i}2", x2.toArray[Integer].map {x => if x eq null then 0 else x})
      c.method_71473(s"x${i}3", x3.toArray[Integer].map {x => if x eq null then 0 else x})
      i += 1

  override final lazy given ComponentKey[Concrete] = RuneStorage475.key

private[mica] object RuneStorage475:
  val shift: RuneShift = 475

  /**
   * Created lazily from "mica" and "runes475".
   */
  final lazy given key: ComponentKey[RuneStorage475] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes475"), classOf[RuneStorage475])
