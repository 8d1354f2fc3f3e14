/*
 * Keeps a per-world map from packed long positions to runes, with four long-to-int tables keyed by
 * the same positions, and moves it to and from a serialized record. readData can clear all five
 * maps, then loads runes only when the stored "c" entry equals the shift. writeData groups
 * positions by rune and writes each rune's name, split positions and four heap values under keys
 * ending in that rune's index.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.class_2960

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import scala.jdk.CollectionConverters.*
import net.minecraft.class_11372
import net.minecraft.class_11368

private[mica] case class RuneStorage554(
  world: class_1937
, contents: Long2ObjectMap[Rune] = Duck.mkMap()
, heap0 : Long2IntMap = new Long2IntOpenHashMap()
, heap1 : Long2IntMap = new Long2IntOpenHashMap()
, heap2 : Long2IntMap = new Long2IntOpenHashMap()
, heap3 : Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Missing positions read as EmptyRune instead of null, which lets writeData drop EmptyRune from
  // the palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // All five maps are cleared together, so heap entries never outlive the positions they belong
    // to.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    end if
    c.method_71425("c", -1) match
      case u if u == RuneStorage554.shift =>
        // The whole table is read from c before contents changes.
        val table = (0L until RuneStorage554.shift).map: i =>
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        table.foreach: (i, k, v, p) =>
          val l = class_2960.method_12829(p)
          // A name that fails to parse yields null and is skipped.
          Option(l).foreach: l =>
            contents.asScala.update(k, byHavingRegistry[Rune].method_63535(l))
      case _ => ()
    end match
  end readData

  override def writeData(c: class_11372): Unit =
    // positions grouped by rune, empty runes are not stored
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    // Runes are numbered from 0 in iteration order, so every key family shares one index per rune.
    var i = 0
    palette.foreach: (k,v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(RuneStorage554.shift.toString + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      // unpackLong splits each position into two parts, stored as the parallel arrays "h" and "d".
      val (h,l) = v.map ( unpackLong _ ).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // A position absent from a heap reads as that map's default return value.
      val (p1,p2) = v.map: x =>
        (( heap0(x), heap1(x))
        ,( heap2(x), heap3(x)))
      .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1

  end writeData

  override type Concrete = RuneStorage554
  override given ComponentKey[Concrete] = RuneStorage554.key
end RuneStorage554

private[mica] object RuneStorage554:
  val shift = RuneShift(554)
  /**
   * Being lazy, the registry lookup waits until the key is first used.
   */
  lazy given key: ComponentKey[RuneStorage554] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes" + shift.toString)
  , classOf[RuneStorage554]
  )
end RuneStorage554
