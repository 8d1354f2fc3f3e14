/*
 * Keeps a per-world table from long keys to Rune values, plus four long-to-int side tables, and
 * moves them to and from a component's saved data. readData may first clear every table, and it
 * loads entries only when the stored count equals shift. writeData groups keys by rune and writes
 * each group's identifier, split keys and side-table values under names that end in the group's
 * index. The companion object supplies that count and the component key that the class exposes as
 * its given.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_1937
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage83(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()
)
extends AbstractRuneStorage {
  override type Concrete   = RuneStorage83

  // Lookups of absent keys return EmptyRune instead of null, and EmptyRune is also the value that
  // writeData leaves out.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit = {
    // The "m" flag defaults to true, so data without it replaces the current tables instead of
    // merging into them.
    if (c method_71433 ("m", true)) {
      contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    }

    // Any other count, including the -1 returned when "c" is absent, leaves the tables unchanged.
    c method_71425 ("c", -1) match
      case RuneStorage83.shift =>
        val live = (0L until RuneStorage83.shift).map { (i: Long) =>
          val k = c method_71425 ("k" + i, 0)
          // v picks which "p" entry names the rune, so several slots can point at one identifier.
          val v = c method_71424 ("v" + i, 0)
          (i, k, v, c method_71428 ("p" + v, emptyRuneKey.toString))
        }

        live.foreach { (_, k, v, p) =>
          // An unparseable string gives null, and Option turns that into a skip, so the key is
          // left unset.
          Option(class_2960 method_12829 p).foreach { (t: class_2960) =>
            contents.update(k, byHavingRegistry[Rune] method_63535 t)
          }
        }
      case _ => ()
  }

  override def writeData(c: class_11372): Unit = {
    // Inverts contents into rune to keys, e.g. keys 1 and 5 both holding rune A give A -> [1, 5].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // i numbers the groups, so one group's fields share a suffix, e.g. "p0", "h0" and "x00".
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor[Rune] method_10221 k
      c.method_71469("83" + i, ns.method_12836)
      c.method_71469("p" + i,  ns.method_12832)
      // Each key is split by unpackLong into two parts, stored as parallel arrays in the same
      // order as v.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Gathers the four side-table values for each key, then unzips them into four arrays that
      // line up with h and d.
      val (p1, p2) = v.map { k => (
        (heap0(k), heap1(k)),
        (heap2(k), heap3(k))
      )}.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map { x => if x == null then 0 else x.intValue })
      c.method_71473(s"x${i}1", x1.toArray.map { x => if x == null then 0 else x.intValue })
      c.method_71473(s"x${i}2", x2.toArray.map { x => if x == null then 0 else x.intValue })
      c.method_71473(s"x${i}3", x3.toArray.map { x => if x == null then 0 else x.intValue })
      i += 1
    }
  }

  override final given ComponentKey[Concrete] = RuneStorage83.key
}

private[mica] object RuneStorage83 {
  /**
   * Number of indexed entries that readData expects to find.
   */
  val shift: RuneShift = 83

  final given key: ComponentKey[RuneStorage83] =
    ComponentRegistry getOrCreate (
      class_2960 method_60655 ("mica", "runes83"),
      classOf[RuneStorage83]
    )
}
