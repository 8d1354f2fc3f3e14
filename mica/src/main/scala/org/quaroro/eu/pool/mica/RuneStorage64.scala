/*
 * Keeps a world's runes keyed by packed long positions, with four int side maps per position, and
 * moves them to and from save views. readData clears everything only when the "m" flag is true,
 * then loads entries only when the stored "c" count equals the companion's shift. Each loaded rune
 * is looked up by identifier in the Rune registry. writeData groups positions by rune and writes
 * one set of keyed arrays per palette index.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.registry.Registry
import net.minecraft.storage.*
import net.minecraft.util.Identifier
import net.minecraft.world.*
import org.ladysnake.cca.api.v3.component.*

import scala.collection.convert.ImplicitConversions.*

private[mica]
case class RuneStorage64
      (world: World,
       contents: Long2ObjectMap[Rune] = Duck.mkMap(),
       heap0: Long2IntMap = Long2IntOpenHashMap(),
       heap1: Long2IntMap = Long2IntOpenHashMap(),
       heap2: Long2IntMap = Long2IntOpenHashMap(),
       heap3: Long2IntMap = Long2IntOpenHashMap())
extends AbstractRuneStorage:
  // Makes lookups of absent positions return EmptyRune rather than null.
  locally { contents.defaultReturnValue(EmptyRune) }

  override type Concrete = RuneStorage64

  override def readData(c: ReadView): Unit =
    // TODO handle errors?
    if c.method_71433("m", true) then
      // When the flag is false, loaded entries are merged over the existing ones.
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    val size = c.method_71425("c", -1)
    size match
      // Any other count, including the -1 default for a missing key, loads nothing.
      case RuneStorage64.shift =>
        for
          i <- 0L until RuneStorage64.shift

          k = c.method_71425("k"+ i, 0l)

          v = c.method_71424("v"+ i, 0)
          p = c.method_71428("p"+ v, emptyRuneKey.toString)
        do
          val t = Identifier method_12829 p
          if t != null then
            // An entry whose identifier fails to parse is skipped; a later duplicate key
            // overwrites an earlier one.
            contents(k) = summon[Registry[Rune]].method_63535(t)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, one palette entry per distinct rune
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // One index per palette entry, so all arrays for one rune share the same suffix.
    var i = 0
    for
      (k, v) <- palette
    do
      val ns = registryFor[Rune].method_10221(k)

      c.method_71469("64"+ i, ns.method_12836)
      c.method_71469("p"+  i, ns.method_12832)

      // The position order of v is kept in every array, so index j in each array refers to the
      // same position.
      val (h, l) = v.map(unpackLong(_)).unzip

      c.method_71473("h"+  i, h.toArray)
      c.method_71473("d"+  i, l.toArray)

      val (p1, p2) = v.map { x =>
        ((heap0(x), heap1(x)),
         (heap2(x), heap3(x)))
      }.unzip

      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip

      // missing heap entries are written as 0
      c.method_71473("x"+  i + 0, x01.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x"+  i + 1, x11.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x"+  i + 2, x21.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x"+  i + 3, x31.toArray.map(x => if x == null then 0 else x))

      i += 1

  final override given ComponentKey[Concrete] = RuneStorage64.key

private[mica]
object RuneStorage64:
  /**
   * Also serves as the entry count that readData requires.
   */
  val shift: RuneShift.RuneShift = RuneShift(64)

  final given key: ComponentKey[RuneStorage64] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes64"), classOf[RuneStorage64])
