/*
 * Stores a per-world component that maps packed long positions to runes, with four int side tables
 * keyed by the same positions, and serializes them. writeData groups positions by rune and writes
 * one indexed block per rune. readData may clear every map first, then loads entries only when the
 * stored count equals the companion's shift. The companion supplies the component key behind the
 * given instance.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

private[mica] case class RuneStorage191(
  val world: World,
  val contents  : Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Positions with no entry read back as EmptyRune instead of null, and writeData leaves EmptyRune
  // out.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage191
  override given ComponentKey[Concrete] = RuneStorage191.key
  override def readData(c: ReadView): Unit =
    // A missing "m" flag defaults to true, so all maps are wiped unless the flag was stored as
    // false.
    if c.method_71433("m", true) then 
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Any other stored value, including the -1 default for a missing entry, loads nothing.
    c.method_71425("c", -1) match
      case RuneStorage191.shift =>
        for
          i <- 0L until RuneStorage191.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do
          // A string that does not parse as an identifier gives null, and that entry is skipped.
          Option(class_2960.method_12829(p)).foreach { case r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
      case _ => ()
    
  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, empty runes are not stored
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Block index i follows the palette's iteration order, one block per distinct non-empty rune.
    var i = 0
    for ((k, v) <- palette)
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"191$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // A position missing from a heap map is written as that map's default return value.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

private[mica] object RuneStorage191:
  val shift = RuneShift(191)
  given key: ComponentKey[RuneStorage191] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes191"), classOf[RuneStorage191])
