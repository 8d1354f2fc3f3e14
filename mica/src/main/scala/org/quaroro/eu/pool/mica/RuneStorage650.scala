/*
 * Keeps, for one World, a map from packed long positions to Rune values, plus four long-to-int
 * maps keyed by the same positions. readData can clear everything first, then loads entries only
 * when the stored "c" value equals shift. writeData groups positions by rune and writes each
 * group's rune id, split positions and four heap columns under keys sharing one index suffix.
 */
package org.quaroro.eu.pool.mica

import Duck.mkMap
import RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage650(
    world: World,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Missing positions read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage650
  override def readData(c: ReadView): Unit =
    // An absent "m" still clears, via the true default; only a stored false merges loaded entries
    // into the existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any other value, including the -1 default, loads nothing.
    c.method_71425("c", -1L) match
    case RuneStorage650.shift =>
      for
        i <- 0L until RuneStorage650.shift
        k = c.method_71425("k" + i, 0L)
        v = c.method_71424("v" + i, 0)
        // The id is looked up by the stored value v, not by i, and falls back to emptyRuneKey's
        // string.
        p = c.method_71428("p" + v, emptyRuneKey.toString)
      do
        val t = class_2960.method_12829(p)
        // Ids that fail to parse give null and are skipped.
        if t != null then contents(k) = byHavingRegistry.method_63535(t)
    case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach:
      case (k, v) =>
        val ns = registryFor(byHavingRegistry) method_10221 k
        c.method_71469("650" + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())
        // unpackLong splits each position into two parts, written as parallel arrays "h" and "d".
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        // Positions absent from a heap map read as that map's default return value, 0 unless
        // changed.
        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1

  final override given ComponentKey[Concrete] = RuneStorage650.key

private[mica] object RuneStorage650:
  /**
   * The only "c" value readData accepts.
   */
  val shift: RuneShift = 650

  given key: ComponentKey[RuneStorage650] = ComponentRegistry getOrCreate (class_2960.method_60655("mica", "runes650"), classOf)
