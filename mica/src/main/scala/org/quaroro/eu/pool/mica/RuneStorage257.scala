/*
 * Holds a world's map from long keys to runes, with four int tables keyed the same way, as a
 * registered component. Writing groups keys by rune and stores each rune's id and split keys. It
 * also stores each rune's four table values as arrays that run parallel to those keys. Reading may
 * clear every map first, then refills only the rune map, and only when the stored count matches
 * the object's shift.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import RuneShift.RuneShift

private[mica] case class RuneStorage257(
    override val world: World,
    override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    val heap0: Long2IntMap = new Long2IntOpenHashMap,
    val heap1: Long2IntMap = new Long2IntOpenHashMap,
    val heap2: Long2IntMap = new Long2IntOpenHashMap,
    val heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
  
  override type Concrete = RuneStorage257

  // Missing keys read back as EmptyRune rather than null, which writeData then drops from the
  // palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so data without "m" always clears the old state.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    c.method_71425("c", -1L) match
      // Any other count, including the -1 default when "c" is absent, loads nothing.
      case RuneStorage257.shift =>
        (0L until RuneStorage257.shift).map { (i: Long) => 
          val k: Long = c.method_71425(s"k$i", 0L)
          val v: Int = c.method_71424(s"v$i", 0)
          val p: String = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        }.foreach {
          case (_, k, _, p) =>
            val t = class_2960.method_12829(p)
            // Option skips a null parse result, leaving that key unset.
            Option(t).foreach(r => contents(k) = byHavingRegistry.method_63535(r))
        }
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts the map into rune to keys, so {1→A, 2→A, 3→EmptyRune} becomes {A→[1, 2]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach {
      case (k, v) =>
        val ns = registryFor(byHavingRegistry).method_10221(k)
        c.method_71469(s"257$i", ns.method_12836)
        c.method_71469(s"p$i", ns.method_12832)
        val (h, l) = v.map(unpackLong(_)).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)
        // Values are gathered in the same key order as h and d, so entry n of every array
        // describes the same key.
        val (p1, p2) = v.map { k => ((heap0(k), heap1(k)), (heap2(k), heap3(k))) }.unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // missing (null) entries are written as 0
        c.method_71473(s"x$i" + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x$i" + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x$i" + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x$i" + "3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1
    }
  
  override given ComponentKey[Concrete] = RuneStorage257.key

private[mica] object RuneStorage257:
  val shift: RuneShift = 257
  given key: ComponentKey[RuneStorage257] =
    // Every instance shares this one key, registered under the id mica:runes257.
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes257"), classOf[RuneStorage257])
