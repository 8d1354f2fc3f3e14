/*
 * Stores a per-world map from long keys to runes, plus four long-to-int tables, as a component
 * keyed mica:runes105. writeData groups the keys by rune, drops EmptyRune, and writes each rune's
 * id followed by its keys and their table values in matching order. readData restores only the
 * rune map, and only when the stored "c" value matches shift.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2385
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage105(
  world: class_1937,
  contents: Long2ObjectMap[Rune]    = Duck.mkMap(),
  heap0:    Long2IntMap             = new Long2IntOpenHashMap(),
  heap1:    Long2IntMap             = new Long2IntOpenHashMap(),
  heap2:    Long2IntMap             = new Long2IntOpenHashMap(),
  heap3:    Long2IntMap             = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Absent keys read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage105

  override def readData(c: class_11368): Unit = {
    // When the check on "m" passes, all five maps are emptied first, so loaded entries replace the
    // old state instead of merging into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // only data written for shift 105 is accepted; anything else is ignored
    c.method_71425("c", -1L) match
      case RuneStorage105.shift =>
        for {
          (i, k, v, p) <- {
            // A missing k or v reads as 0, and the id is looked up under p plus v, so v acts as a
            // palette index.
            for i <- 0L until RuneStorage105.shift yield {
              val k = c.method_71425(s"k$i", 0L)
              val v = c.method_71424(s"v$i", 0)
              val p = c.method_71428(s"p$v", emptyRuneKey.toString)
              (i, k, v, p)
            }
          }
        } {
          val t = class_2960.method_12829(p)
          // An id that fails to parse gives null, and Option turns that into a skipped entry.
          Option(t).foreach { r =>
            contents(k) = summon[class_2385[Rune]].method_63535(r)
          }
        }
      case _ => ()
  }

  override def writeData(c: class_11372): Unit = {
    val palette =
      // Inverts contents into rune to keys, e.g. {1->A, 2->A, 3->B} gives A->[1,2] and B->[3].
      contents.groupMap { case (k, v) =>
        v
      } { case (k, v) =>
        k
      } - EmptyRune
    var i       = 0
    for (it <- palette)
      it match
        case Tuple2(k, v) =>
          val ns = registryFor[Rune].method_10221(k)
          c.method_71469(s"105$i", ns.method_12836())
          c.method_71469(s"p$i", ns.method_12832())
          // Each key is split by unpackLong, and h and d keep the key order, so index j in both
          // refers to the same key.
          val (h, l)       = v.map { v => unpackLong(v) }.unzip
          c.method_71473(s"h$i", h.toArray)
          c.method_71473(s"d$i", l.toArray)
          val (p1, p2)     = v.map { v => ((heap0(v), heap1(v)), (heap2(v), heap3(v))) }.unzip
          val (x01, x11)   = p1.unzip
          val (x21, x31)   = p2.unzip
          // missing heap entries come back as null and are stored as 0
          c.method_71473(s"x${i}0", x01.toArray.map(x => if x == null then 0 else x.intValue))
          c.method_71473(s"x${i}1", x11.toArray.map(x => if x == null then 0 else x.intValue))
          c.method_71473(s"x${i}2", x21.toArray.map(x => if x == null then 0 else x.intValue))
          c.method_71473(s"x${i}3", x31.toArray.map(x => if x == null then 0 else x.intValue))

          // i grows only after a block is written, so block numbers run 0, 1, 2 without gaps.
          i += 1
  }

  final override given ComponentKey[Concrete] = RuneStorage105.key
}
private[mica] object RuneStorage105 {
  val shift: RuneShift.RuneShift = RuneShift(105)

  /**
   * getOrCreate returns the already registered key if there is one.
   */
  given key: ComponentKey[RuneStorage105] = {
     ComponentRegistry.getOrCreate[RuneStorage105](
      class_2960.method_60655("mica", "runes105"),
      classOf[RuneStorage105],
    )
  }
}
