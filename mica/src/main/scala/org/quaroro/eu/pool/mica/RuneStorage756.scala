/*
 * Stores Rune values keyed by long for one world, alongside four long-to-int tables, and moves
 * them to and from the class_11368 and class_11372 views. readData may clear every map first, then
 * loads entries only when the stored "c" value matches the 756 shift. writeData groups keys by
 * rune and writes one numbered block per non-empty rune. The companion registers the component key
 * that the instance exposes as its given.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private [mica] case class RuneStorage756
(world: class_1937,
 contents: Long2ObjectMap[Rune] = Duck.mkMap(),
 heap0   : Long2IntMap   = new Long2IntOpenHashMap(),
 heap1   : Long2IntMap   = new Long2IntOpenHashMap(),
 heap2   : Long2IntMap   = new Long2IntOpenHashMap(),
 heap3   : Long2IntMap   = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {

  override type Concrete = RuneStorage756

  // Keys that are absent read as EmptyRune, and writeData drops that rune from the palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit = {
    // When the flag holds, all five maps are emptied so the load replaces the old state; otherwise
    // loaded entries are laid over what is already there.
    if c.method_71433("m", true) then {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    val count = c.method_71425("c", -1)

    // Only version 756 is handled, so any other stored value, including the default -1 when "c" is
    // absent, falls to the default case and reads nothing.
    count match {

      case RuneStorage756.shift =>
        // the path key is looked up by the palette index v, not by the entry index
        val entries = (0L until RuneStorage756.shift)
          .map { i =>
            val k = c.method_71425(s"k${i}", 0)
            val v = c.method_71424(s"v${i}", 0)
            val p = c.method_71428(s"p${v}", emptyRuneKey.toString)
            (i, k, v, p)
          }
        for (i, k, v, p) <- entries do {
          val t = class_2960.method_12829(p)
          // A null parse result is skipped, so that key keeps its previous rune.
          Option(t).foreach {
            t =>
              contents(k) = byHavingRegistry[Rune].method_63535(t)
          }
        }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // For example, contents {1→A, 2→A, 3→B} gives the palette {A→[1,2], B→[3]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    for (k, v) <- palette do {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)

      c.method_71469(s"756${i}", ns.method_12836())
      c.method_71469(s"p${i}", ns.method_12832())

      // Each key becomes a pair, so index j in "h" and in "d" describes the same key.
      val (h, l) = v
        .map(unpackLong(_))
        .unzip
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)
      // The four heap values for each key follow the same order as "h" and "d".
      val (p1, p2) = v
        .map {
          k =>
            ((heap0(k), heap1(k)),
              (heap2(k), heap3(k)))
        }
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing entries unbox to 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

      // Blocks are numbered in a row from 0, one per distinct rune.
      i += 1
    }
  }

  override given ComponentKey[Concrete] = RuneStorage756.key

}

private[mica] object RuneStorage756 {

  val shift: RuneShift.RuneShift = RuneShift(756)

  /**
   * The key is registered under the "mica:runes756" identifier.
   */
  given key: ComponentKey[RuneStorage756] =
    ComponentRegistry
      .getOrCreate(
        class_2960.method_60655("mica", "runes756"),
        classOf[RuneStorage756])

}
