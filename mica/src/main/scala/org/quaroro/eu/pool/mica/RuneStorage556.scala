/*
 * Keeps a world-bound map from long keys to Rune values, plus four long-to-int tables, and reads
 * and writes it as a component. readData may clear everything first, then loads indexed entries
 * only when the stored count equals the companion's shift constant. writeData groups keys by rune
 * and writes, for each rune, its id parts, its split keys and its four table values.
 */
package org.quaroro.eu.pool.mica

import java.io.Serializable

import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage556(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage with Serializable:

  // Lookups of absent keys return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage556
  override def readData(c: ReadView): Unit =
    // When the "m" flag is true, or absent, the runes and all four tables are cleared before
    // loading; otherwise loaded entries are merged over the current ones.
    if c.method_71433("m", true) then
      contents.clear()
      { heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear() }
    // only the 556-entry layout is understood; any other count is ignored
    c.method_71425("c", -1L) match {
      case RuneStorage556.shift =>
        for {
          (i, k, v, p) <- (0L until RuneStorage556.shift).map { i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          }
          // Option turns a null parse result into None, so that entry is skipped rather than
          // stored.
          r <- Option(Identifier.method_12829(p))
        } do contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()
    }

  override def writeData(c: WriteView): Unit =
    // Inverts the map to rune -> keys, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}, and
    // drops keys holding EmptyRune.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("556" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Keys missing from a table yield that table's default return value.
      val (p1, p2) = v.map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

      i = i + 1
    }

  final override given ComponentKey[Concrete] = RuneStorage556.key

private[mica] object RuneStorage556:
  val shift: RuneShift.RuneShift = RuneShift(556)
  final given key: ComponentKey[RuneStorage556] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes556"), classOf[RuneStorage556])
