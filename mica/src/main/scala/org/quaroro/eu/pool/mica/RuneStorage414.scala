/*
 * Keeps per-world rune data as a map from packed long keys to runes, plus four long-to-int tables,
 * and moves it through component read and write views keyed by short strings. readData may first
 * wipe every map, then loads entries only when the stored "c" value equals shift. writeData groups
 * keys by rune into a palette, skips EmptyRune, and writes one numbered block per rune: its
 * namespace and path, the unpacked keys, and the four table values for each key.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage414(
                                         world:class_1937,
                                         contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
                                         heap0: Long2IntMap = Long2IntOpenHashMap(),
                                         heap1: Long2IntMap = Long2IntOpenHashMap(),
                                         heap2: Long2IntMap = Long2IntOpenHashMap(),
                                         heap3: Long2IntMap = Long2IntOpenHashMap(),
                                       ) extends AbstractRuneStorage:
  override type Concrete = RuneStorage414

  // Absent keys read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // The "m" flag defaults to true, so a view without it replaces all current data instead of
    // merging into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // A missing "c" reads as -1, which cannot equal shift, so nothing is loaded.
    c.method_71425("c", -1L) match
      case RuneStorage414.shift =>
        for
          i <- 0L until RuneStorage414.shift
          k  = c.method_71425("k" + i, 0L)
          v  = c.method_71424("v" + i, 0)
          p  = c.method_71428("p"+ v, emptyRuneKey.toString())
        do
          // A null result, from a string that fails to parse as an identifier, is skipped by the
          // Option.
          val r = class_2960.method_12829(p)
          Option(r).foreach(r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          )
      case _ => ()

  override def writeData(c: class_11372): Unit =
    val palette = 
      // Inverts the map: if keys 5 and 9 both hold rune A, the palette gets A -> (5, 9).
      contents.groupMap(_._2)(_._1) - EmptyRune
    // Numbers palette blocks; every field written for one rune carries the same i suffix.
    var i = 0
    for
      (k, v) <- palette
    do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("414" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      {
        // Each key is split by unpackLong into two parts, so position j in "h" and "d" belongs to
        // the same key.
        val (h, l) = v.map(unpackLong(_)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
      }
      {
        // Mapping over v keeps key order, so position j in each x array matches position j in "h"
        // and "d".
        val (p1, p2) =
          v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
           .unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // missing heap entries come back as null and are stored as 0
        c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      }
      i += 1

  final override given ComponentKey[Concrete] = RuneStorage414.key

private[mica] object RuneStorage414:
  /**
   * getOrCreate hands back the same key for mica:runes414 on repeated calls.
   */
  final given key: ComponentKey[RuneStorage414] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes414"),
    classOf[RuneStorage414]
  )

  /**
   * Serves both as the marker that "c" must equal and as the number of entries readData reads.
   */
  val shift: RuneShift.RuneShift = 414
