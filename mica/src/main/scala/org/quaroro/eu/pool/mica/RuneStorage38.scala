/*
 * Keeps a world's runes in a map keyed by longs, alongside four parallel long-to-int maps, and
 * saves them through a Cardinal Components key. readData clears all five maps when flag "m" is set
 * (it defaults to true). It then loads 38 indexed entries into contents, but only if the stored
 * "c" value equals shift. writeData groups keys by rune and leaves out EmptyRune. For each
 * remaining rune it writes the identifier parts, the unpacked key halves and each key's four heap
 * values.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import Rune.given
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage38(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

  // Absent keys read back as EmptyRune instead of null, so a lookup always yields a rune.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage38

  override def readData(c: class_11368) =
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any other value, including the -1 default when "c" is missing, loads nothing and leaves the
    // maps cleared or as they were.
    c.method_71425("c", -1) match
    case RuneStorage38.shift =>
      for
        i <- 0L until RuneStorage38.shift
        k = c.method_71425(s"k$i", 0)
        v = c.method_71424(s"v$i", 0)
        p = c.method_71428(s"p$v", emptyRuneKey.toString)
      do
        // An identifier that comes back null is dropped by the Option, so that index adds no
        // entry.
        val t = class_2960.method_12829(p)
        Option(t).foreach: r =>
          contents.update(k, byHavingRegistry[Rune].method_63535(r))
    case _ => ()

  override def writeData(c: class_11372) =
    // Inverts contents into rune to keys, e.g. {1→A, 2→A, 3→B} gives {A→[1,2], B→[3]}; EmptyRune
    // is removed so it writes nothing.
    val palette =
      contents
        .groupMap(_._2)(_._1)
        .-(EmptyRune)
    // i numbers runes in palette iteration order and suffixes every field written for that rune.
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"38$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Position j in the h and d arrays holds the two halves of the same key.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Heap values follow key order, keeping the x arrays aligned with h and d.
      val (p1, p2) =
        v.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x)))
         .unzip
      val (xs0, xs1 ) = p1 .unzip
      val (xs2, xs3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473(s"x${i}0", xs0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", xs1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", xs2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", xs3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  override given ComponentKey[Concrete] = RuneStorage38.key

private[mica] object RuneStorage38:
  /**
   * readData loads stored entries only when their "c" value equals this.
   */
  val shift: RuneShift.RuneShift = 38
  given key: ComponentKey[RuneStorage38] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes38"),
      classOf[RuneStorage38],
    )
