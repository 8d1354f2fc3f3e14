/*
 * Persists a world component that maps packed long positions to runes, with four int heaps per
 * position. writeData groups positions by rune and writes, for each rune index, its id as
 * namespace and path, the unpacked position halves and four heap columns. readData can clear every
 * map first, then restores runes only when the stored count equals the shift value.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage359:
  val shift: RuneShift.RuneShift = RuneShift(359)

  given key: ComponentKey[RuneStorage359] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes359"), classOf[RuneStorage359])

/** Rune storage component whose runes and heap values are keyed by packed position.
  */
private[mica] case class RuneStorage359(
    override val world: World,
    override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap3: Long2IntMap = new Long2IntOpenHashMap())
    extends AbstractRuneStorage:
  // Positions with no entry read as EmptyRune; writeData likewise never writes that group.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage359

  override given ComponentKey[Concrete] = RuneStorage359.key

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so a view without "m" replaces all state; when false, loaded
    // entries merge over existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    val size = c.method_71425("c", -1L): @annotation.switch
    size match
      case RuneStorage359.shift =>
        (0L until RuneStorage359.shift).map { i => // read each entry's key, palette index and palette id
          val k = c.method_71425(s"k$i", 0)
          val v = c.method_71424(s"v$i", 0)
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        }.foreach { (i, k, v, p) => // resolve the palette id of each entry and put the rune under its key
          // An id that does not parse yields null, and Option turns that entry into a no-op.
          Option(class_2960.method_12829(p)).foreach { r =>
            contents.update(k, byHavingRegistry[Rune].method_63535(r))
          }
        }
      // Any other count, including the -1 default when "c" is absent, loads nothing.
      case _ => ()
  override def writeData(c: WriteView): Unit =
    // Inverts position to rune into rune to positions: A and B on rune R plus C on EmptyRune give
    // {R -> [A, B]}, so only R gets index 0.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"359$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // The h, d and x arrays are all mapped from the same v, so element j of each array describes
      // the same position.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
