/*
 * Saves and loads a per-world component that maps packed long positions to runes, with four int
 * maps keyed by the same positions. readData can clear every map first, then loads only when the
 * "c" field equals 184, reading 184 entries whose rune ids are resolved through the registry.
 * writeData groups positions by rune and writes, for each rune index, the id split into namespace
 * and path, the unpacked positions, and the matching heap values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_1937
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.class_2960
import org.quaroro.eu.pool.mica.Duck.*
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage184(override val world: class_1937, override val contents: Long2ObjectMap[Rune] = mkMap(), override val heap0: Long2IntMap = new Long2IntOpenHashMap(), override val heap1: Long2IntMap = new Long2IntOpenHashMap(), override val heap2: Long2IntMap = new Long2IntOpenHashMap(), override val heap3: Long2IntMap = new Long2IntOpenHashMap())
  extends AbstractRuneStorage:

  override type Concrete = RuneStorage184

  // Lookups of absent positions return EmptyRune, which writeData removes from the palette, so
  // absent and explicitly empty positions are both left out of the output.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: net.minecraft.class_11368): Unit =
    // The flag defaults to true, so when it is absent all five maps are cleared; when it is false,
    // loaded entries are written over the existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // only the 184-entry layout is accepted
    c.method_71425("c", -1) match
      case RuneStorage184.shift =>
        val c1: Long = RuneStorage184.shift
        val data = (0L until c1).map:
          i =>
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)

        data.foreach:
          case (i, k, v, p) =>
            val t = class_2960.method_12829(p)
            // Option drops a null parse result, so an unparsable id leaves that key's entry
            // untouched.
            for r <- Option(t) do
              contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: net.minecraft.class_11372): Unit =
    // groups positions by rune, leaving out empty ones
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // i numbers runes in palette iteration order and is the suffix tying each rune's id, position
    // and heap arrays together.
    var i = 0
    palette.foreach:
      case (k, v) =>
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469(s"184"+i, ns.method_12836())
        c.method_71469("p"+i, ns.method_12832())
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473("h"+i, h.toArray)
        c.method_71473("d"+i, l.toArray)
        // Positions are visited in the same order as for h and d, so index j in every array refers
        // to one position; rune index 2 writes keys "x20" to "x23".
        val (p1, p2) = v.map: k =>
          (
            (heap0(k), heap1(k)),
            (heap2(k), heap3(k))
            ): @unchecked
        .unzip: @unchecked
        val (x0, x1) = p1.unzip: @unchecked
        val (x2, x3) = p2.unzip: @unchecked
        c.method_71473("x"+i + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x"+i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x"+i + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x"+i + "3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1

  override given ComponentKey[Concrete] = RuneStorage184.key

private[mica] object RuneStorage184:
  val shift: RuneShift = 184
  given key: ComponentKey[RuneStorage184] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes184"), classOf[RuneStorage184])
