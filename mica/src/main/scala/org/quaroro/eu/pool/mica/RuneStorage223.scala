/*
 * Stores a rune and four integer heap values per long position, and saves and loads them through a
 * registered component key. writeData groups positions by rune into a palette and writes, for each
 * palette index, name fields plus position and heap arrays. readData can clear all maps first,
 * then loads entries only when the stored "c" value equals the companion's shift.
 */
package org.quaroro.eu.pool.mica

import Duck.mkMap

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

/**
 * The heap maps share position keys with contents, but writeData only writes heap values for
 * positions that hold a non-empty rune.
 */
private[mica] case class RuneStorage223(world: class_1937,
                                        contents: Long2ObjectMap[Rune] = mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap(),
                                       ) extends AbstractRuneStorage:
  // A missing position returns EmptyRune instead of null, so lookups need no null check; writeData
  // drops that rune.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage223

  final override given ComponentKey[Concrete] = RuneStorage223.key

  override def readData(c: class_11368): Unit =
    // "m" defaults to true, so unless a stored false says otherwise, loading replaces all five
    // maps rather than merging into them.
    c.method_71433("m", true) match
      case true =>
        contents.clear()
        heap0.clear()
        heap1.clear()
        heap2.clear()
        heap3.clear()
      case false => ()

    // Any other value, including the -1 default when "c" is absent, loads no entries.
    c.method_71425("c", -1) match
      case RuneStorage223.shift =>
        @inline def readEntry(i: Long): (Long, Long, Int, String) =
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          // The id is read under "p" plus v, not i; if the parse call returns null, the entry is
          // skipped.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)

        (0L until RuneStorage223.shift).map(readEntry).foreach((i, k, v, p) =>
          Option(class_2960.method_12829(p)).foreach(r =>
            contents.update(k, byHavingRegistry[Rune].method_63535(r))))
      case _ => ()

  override def writeData(c: class_11372): Unit =
    val palette = contents
      .groupMap(_._2)(_._1) //Map[Rune, Iterable[Long]]
      .-(EmptyRune) // no point wasting nbt on a rune that is by default absent

    // There is one index per palette rune, so all of that rune's positions share the suffix i.
    var i = 0
    palette.foreach((k, v) =>
      val ns = registryFor[Rune](using byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("223" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v
        .map(x => {
          // unpackLong splits each position into two ints, written as the "h" and "d" arrays in
          // the same order as the heap arrays.
          unpackLong(x)
        }).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      val (x0, x1, x2, x3) = v
        .map(x => {
          ((heap0.apply(x), heap1.apply(x)), (heap2.apply(x), heap3.apply(x)))
        }).unzip match
        case (p1, p2) => p1.unzip match { case (x0, x1) => p2.unzip match { case (x2, x3) => (x0, x1, x2, x3) } }

      // absent heap entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1)

private[mica] object RuneStorage223:
  val shift: RuneShift.RuneShift = RuneShift(223)

  /**
   * getOrCreate returns the key registered under "mica" and "runes223", which the class exposes as
   * its given.
   */
  final given key: ComponentKey[RuneStorage223] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes223"), classOf[RuneStorage223])
