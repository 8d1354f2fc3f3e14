/*
 * Holds runes keyed by packed long positions plus four int maps keyed by the same positions, and
 * moves them through component read and write views. Writing groups positions by rune and stores
 * each group's id, split positions and heap columns under index-suffixed keys. Reading may clear
 * all maps, then loads 27 entries only when the stored count equals shift.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2385 as Registry
import net.minecraft.class_2960 as Identifier
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import org.quaroro.eu.pool.mica.Duck.mkMap
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage27(world: World, override val contents: Long2ObjectMap[Rune] = mkMap[Rune](),
  override val heap0: Long2IntMap = new Long2IntOpenHashMap(), override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap2: Long2IntMap = new Long2IntOpenHashMap(), override val heap3: Long2IntMap = new Long2IntOpenHashMap())
  extends AbstractRuneStorage:

  // positions without a stored rune read as EmptyRune
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage27
  override given ComponentKey[Concrete] = RuneStorage27.key

  override def readData(c: ReadView): Unit =
    // An absent flag defaults to true and empties all five maps; false merges loaded entries into
    // existing ones.
    if c.method_71433("m", true) then {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // A missing count reads as -1, which matches no shift, so nothing loads.
    c.method_71425("c", -1L) match
      case RuneStorage27.shift =>
        (for (i <- 0L until RuneStorage27.shift)
          yield {
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          }) foreach {
          // Option absorbs a null parse, so that position stays unset and reads as EmptyRune.
          case (i, k, v, p) => Option(Identifier.method_12829(p)) foreach (
            r => contents(k) = summon[Registry[Rune]].method_63535(r))
        }
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Positions 5 and 9 holding one rune yield rune -> (5, 9); EmptyRune is dropped.
    val palette = (contents.groupMap(_._2)(_._1)) - EmptyRune

    var i = 0
    palette foreach {
      case ((k, v)) =>
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469("27" + i, ns.method_12836)
        c.method_71469("p" + i, ns.method_12832)
        val (h, l) = (v map (unpackLong(_))).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        // Heap columns keep v's order, so index j across all six arrays is one position.
        val (p1, p2) = (v map (x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1
    }

private[mica] object RuneStorage27:
  val shift: RuneShift = 27
  given key: ComponentKey[RuneStorage27] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes27"), classOf[RuneStorage27])
