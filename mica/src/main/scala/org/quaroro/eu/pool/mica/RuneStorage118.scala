/*
 * Keeps a per-world component that maps packed long positions to runes, plus four integer maps of
 * values for those positions, and moves this data through read and write views. Reading clears
 * everything when the "m" flag is set or absent, then loads entries only if the stored "c" marker
 * equals shift. Writing groups positions by rune and stores each group under a running index.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.quaroro.eu.pool.mica.Duck.mkMap

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import net.minecraft.util.Identifier
import net.minecraft.world.World

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage118 (
    world: World,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
  ) extends AbstractRuneStorage:
  import RuneStorage118.*

  // Lookups of absent positions return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage118
  override def readData(c: net.minecraft.storage.ReadView): Unit =
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    // The backticks match against the value of shift; any other marker, including the -1 default,
    // loads nothing.
    c.method_71425("c", -1) match
      case `shift` =>
        for
          // Runs exactly shift iterations, with i as a Long.
          i <- 0L until shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          // The path is keyed by the read value v, not by i.
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        do
          // unparsable identifiers are skipped
          Option(Identifier.method_12829(p)).foreach: r =>
            contents.update(k,
              byHavingRegistry[Rune].method_63535(r)
            )
      case _ => ()

  override def writeData(c: net.minecraft.storage.WriteView): Unit =
    // For example {1→A, 2→A, 3→EmptyRune} gives {A→[1,2]}, so empty entries are never written.
    val palette = (contents.groupMap(_._2)(_._1) - EmptyRune)

    var i = 0
    for
      (k, v) <- palette
    do
      val ns = registryFor(
          byHavingRegistry[Rune]
        ).method_10221(k)
      c.method_71469(shift + i.toString(), ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Each position unpacks to a pair, split into two parallel arrays.
      val (h, l) = v.map(_.unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // All four heap arrays keep the same order as the h and d arrays.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
    end for

  final override given ComponentKey[Concrete] = RuneStorage118.key

private[mica] object RuneStorage118:
  val shift: RuneShift.RuneShift = 118

  /**
   * Registered under the mica namespace as "runes" followed by shift.
   */
  final given key: ComponentKey[RuneStorage118] = ComponentRegistry.getOrCreate(
    Identifier.method_60655("mica", "runes" + shift),
    classOf[RuneStorage118])
