/*
 * Keeps, per world, a map from long keys to runes plus four parallel long-to-int side maps, and
 * moves them through a key-value data store. readData can clear all five maps and loads entries
 * only when the stored "c" value equals the companion's shift. writeData groups keys by rune into
 * a palette and writes, per rune, its identifier, each key split in two, and the four side values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_1937
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960

import RuneShift.RuneShift

private[mica] case class RuneStorage269(
  val world: class_1937,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage269
  // Lookups of absent keys return EmptyRune, not null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // When this flag is true (also when absent), all maps are emptied, so the read replaces rather
    // than merges.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    val bucketCount = c.method_71425("c", -1L)
    bucketCount match
      // Only a "c" value equal to 269 loads anything; the -1 default for a missing "c" leaves the
      // maps untouched.
      case RuneStorage269.shift =>
        val result = for {
          i <- 0L until RuneStorage269.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString())
        } yield {
          (i, k, v, p)
        }

        for (i, k, v, p) <- result do {
          val r = class_2960.method_12829(p)
          // Identifiers that fail to parse give null and are skipped.
          r ne null match
          case true =>
            contents.update(k, byHavingRegistry[Rune].method_63535(r))
          case false =>
        }
      case _ =>

  override def writeData(c: class_11372): Unit =
    // Inverts contents into rune to keys, minus EmptyRune; e.g. {1→A, 2→A, 3→B} becomes {A→[1,2],
    // B→[3]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    for (((k, v), i) <- palette.zipWithIndex) do
      var ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("269" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      // Each key is split by unpackLong into two halves stored as parallel arrays.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray);

      // Side values follow key order, so position j in every array describes the same key.
      val (p1, p2) = v
        .map { x =>
          ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
        }
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473("x" + i + "0", x0.toArray.map(x => if x eq null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x eq null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x eq null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x eq null then 0 else x.intValue))

  override final given ComponentKey[Concrete] = RuneStorage269.key
end RuneStorage269
object RuneStorage269:
  val shift: RuneShift = 269
  /**
   * getOrCreate registers the key under mica:runes269 for this class.
   */
  final given key: ComponentKey[RuneStorage269] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes269"), classOf[RuneStorage269])
