/*
 * Holds a per-position rune map and four integer side tables for a world, registered as a
 * component under the "runes358" key, and moves them to and from keyed values. Reading may clear
 * all five maps first, then loads 358 indexed entries only when the stored "c" value equals 358,
 * resolving each identifier through the rune registry. Writing groups positions by rune, drops
 * empty runes, and writes each group's identifier, split positions and side-table values under a
 * running index.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.{class_11368, class_11372, class_2960}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import scala.collection.convert.ImplicitConversions.*

/**
 * The constant 358 serves both as the expected "c" value and as the number of entries read.
 */
private[mica] object RuneStorage358 {
  given key: ComponentKey[RuneStorage358] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes358"), classOf[RuneStorage358])

  val shift: RuneShift = 358
}

private[mica] case class RuneStorage358(world: net.minecraft.class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap())
  extends AbstractRuneStorage:
  // Absent positions read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage358

  override def readData(c: class_11368): Unit =

    // The flag defaults to true, so a missing "m" also clears; when false, read entries are merged
    // over current state.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any other value, including the default -1, leaves the maps as they are after the optional
    // clear.
    c.method_71425("c", -1) match
      case RuneStorage358.shift =>
        (0L until RuneStorage358.shift).map { i =>
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          // The identifier key is indexed by the read value v; if absent, the empty rune key's
          // string is used.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }
          .foreach { case (i, k, v, p) =>
            var t = class_2960.method_12829(p)

            // Option drops a null parse result, so that entry is skipped.
            Option.apply(t)
              .foreach(r => contents.update(k, byHavingRegistry[Rune].method_63535(r)))
          }
      case _ => ()

  override def writeData(c: class_11372): Unit =

    // rune -> positions holding it
    var palette = contents
      .groupMap(_._2)(_._1)
      - EmptyRune;

    // The palette's iteration order decides which index each rune group gets.
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(RuneStorage358.shift.toString + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      // unpackLong splits each position into two halves, stored as parallel arrays.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // heap values of each position; missing entries are written as 0
      val (p1, p2) = v.map { x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }
        .unzip

      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // String concatenation builds the key, so group 2, slot 0 becomes "x20".
      c.method_71473("x" + i + 0, x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 1, x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 2, x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 3, x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

    }

  override given ComponentKey[Concrete] = RuneStorage358.key
