/*
 * Keeps a per-world component that maps long keys to Rune values, alongside four long-to-int maps,
 * and saves and loads it through read and write views. Saving inverts contents into a palette of
 * runes and writes, for each rune, its split keys and the four maps' values at those keys. Loading
 * accepts data only when its "c" entry equals the companion's shift.
 */
package org.quaroro.eu.pool.mica

import AAA_Macros.*
import Defs.*
import RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.`map AsScala`

private[mica] case class RuneStorage158 ( world: World,
                                          contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                          heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                          heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                          heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                          heap3: Long2IntMap = new Long2IntOpenHashMap(),
                                        ) extends AbstractRuneStorage:
  // Absent keys then read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage158

  override given ComponentKey[Concrete] = RuneStorage158.key

  override def readData(c: ReadView): Unit =
    // When "m" is true, or missing, every map is emptied first, so loaded entries replace the
    // current state rather than merging with it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // only data stored for this shift is accepted; anything else is ignored
    c.method_71425("c", -1L) match {
      // The shift also sets the entry count, so with 158, indices 0 to 157 are read.
      case s@RuneStorage158.shift =>
        (0L until s)
          .map { i =>
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)

            (i, k, v, p)
          }
          .foreach { case (_, k, _, p) =>
            // The Option skips any identifier the parser rejects, so no null rune is stored.
            Option(class_2960.method_12829(p)).foreach { r =>
              contents.put(k, registryFor[Rune].method_63535(r))
            }
          }
      case _ => ()
    }

  end readData

  override def writeData(c: WriteView): Unit =
    // For {1->A, 2->A, 3->B} this gives A->[1,2] and B->[3], written as entries 0 and 1 in
    // iteration order.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor[Rune].method_10221(k)

      c.method_71469(s"${RuneStorage158.shift}$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      // unpackLong splits each key into two parts, which go into parallel arrays at the same
      // index.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Heap values that come back null are written as 0.
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
    }
  end writeData

end RuneStorage158

private[mica] object RuneStorage158:
  /**
   * Tags the saved data and sets how many entries readData reads back.
   */
  val shift: RuneShift = 158

  given key: ComponentKey[RuneStorage158] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes158"),classOf[RuneStorage158])
