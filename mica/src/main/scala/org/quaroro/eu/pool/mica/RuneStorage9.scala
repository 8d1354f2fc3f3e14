/*
 * Keeps a map from packed long positions to runes for one world, plus four int side maps keyed by
 * the same positions, and stores it as a world component. writeData groups positions by rune and
 * writes each group's identifier, its split positions and the four side values under keys indexed
 * by group. readData may clear everything first, then reads nine entries only when the stored
 * count tag equals 9.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World

private[mica] case class RuneStorage9(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:

  // Lookups at positions with no entry return EmptyRune instead of null; writeData also drops the
  // EmptyRune group, so such positions are never written.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage9

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so the maps are cleared unless the view stores false; otherwise
    // the entries read are merged over the existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // only the layout tagged with count 9 is understood
    c.method_71425("c", -1) match
      case RuneStorage9.shift =>
        // All nine triples are read before any update; the identifier key uses the read value v,
        // not i, so v=3 reads p3.
        val k = 0L until RuneStorage9.shift map { i =>
          val k = c.method_71425(s"k${i}", 0L)
          val v = c.method_71424(s"v${i}", 0)
          val p = c.method_71428(s"p${v}", emptyRuneKey.toString())
          (i, k, v, p)
        }
        k.foreach {
          case (i, k, v, p) => {
            val t = Identifier.method_12829(p)
            // An identifier that fails to parse comes back null, and that entry is skipped.
            Option(t) foreach { r =>
              val registry = byHavingRegistry[Rune]
              contents.update(k, registry.method_63535(r))
            }
          }
        }
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by the rune stored there
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Numbers the groups in iteration order; the second group writes 91, p1, h1, d1 and x10 to
    // x13.
    var i = 0
    palette.foreach {
      case (k, v) =>
        val ns = registryFor(using byHavingRegistry[Rune]) method_10221 k
        c.method_71469(s"9${i}", ns.method_12836())
        c.method_71469(s"p${i}", ns.method_12832())
        val (h, l) = (v map (unpackLong(_))).unzip
        c.method_71473(s"h${i}", h.toArray)
        c.method_71473(s"d${i}", l.toArray)
        // A position missing from a side map reads as that map's default return value.
        val (p1, p2) = (v map (x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473(s"x${i}0", x0.toArray.map(x => x.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", x1.toArray.map(x => x.asInstanceOf[Int]))
        c.method_71473(s"x${i}2", x2.toArray.map(x => x.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", x3.toArray.map(x => x.asInstanceOf[Int]))
        i += 1
    }

  final override given ComponentKey[Concrete] = RuneStorage9.key

private[mica] object RuneStorage9:
  /**
   * readData accepts only data whose count tag equals this value.
   */
  val shift: RuneShift.RuneShift = 9

  given key: ComponentKey[RuneStorage9] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes9"), classOf[RuneStorage9])
