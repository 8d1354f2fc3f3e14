/*
 * Holds a per-world map from long keys to Rune values plus four long-to-int side tables, and moves
 * them to and from component data. readData may clear all state, then reads only when the stored
 * "c" count equals the companion's shift, filling contents from per-slot key, value and path
 * entries. writeData groups keys by rune and writes, per rune, its identifier parts, the split
 * keys and the four side-table values in matching order. The companion creates the component key
 * that each instance exposes.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import java.util.Objects.nonNull
import scala.collection.convert.ImplicitConversions.`map AsScala`
import scala.language.postfixOps

private[mica] case class RuneStorage691(world: class_1937,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap())
    extends AbstractRuneStorage:
  override type Concrete = RuneStorage691

  // Absent keys read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // Flag "m" defaults to true, so data without it replaces all state; false merges slots over
    // existing entries.
    if c.method_71433("m", true) then {
      contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    }
    val n: Long = c.method_71425("c", -1)
    n match
      // Any other count, including the -1 default when "c" is missing, leaves state as it is after
      // the optional clear.
      case RuneStorage691.shift =>
        (for (i <- 0L until RuneStorage691.shift)
          yield {
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)
            // the path key is indexed by the stored value, not by the slot
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          }).foreach { case (i, k, v, p) =>
            // An unparsable path yields null, and that slot is skipped without failing the read.
            val t = class_2960.method_12829(p)
            if nonNull(t) then contents(k) = summon[class_2385[Rune]] method_63535 t
          }
      case _ => ()
  end readData

  override def writeData(c: class_11372): Unit =
    // Inverts contents into rune to keys, e.g. keys 5 and 9 on rune A and 7 on B give A -> (5, 9)
    // and B -> (7), each written under its own index i.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { case (k, v) => {
      val ns: class_2960 = registryFor[Rune] method_10221 k
      c.method_71469("691"   + i, ns method_12836)
      c.method_71469("p"     + i, ns method_12832)
      // unpackLong splits each key into two ints, stored as parallel arrays "h" and "d" in palette
      // key order.
      val (h, l) = (v map (unpackLong(_))).unzip
      c.method_71473("h"     + i, h.toArray)
      c.method_71473("d"     + i, l.toArray)
      // Side-table values follow the same key order, so position j in every x array matches
      // position j in "h" and "d".
      val (p1, p2) = v map (x => ((heap0 apply x, heap1 apply x), (heap2 apply x, heap3 apply x))) unzip
      val (x0, x1) = p1 unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray map (x => if x eq null then 0 else x))
      c.method_71473("x" + i + "1", x1.toArray map (x => if x eq null then 0 else x))
      c.method_71473("x" + i + "2", x2.toArray map (x => if x eq null then 0 else x))
      c.method_71473("x" + i + "3", x3.toArray map (x => if x eq null then 0 else x))
      i += 1
    }}
  end writeData

  override lazy given ComponentKey[Concrete] = RuneStorage691.key
end RuneStorage691

private[mica] object RuneStorage691:
  /**
   * readData proceeds only when the stored "c" equals this value, then reads exactly this many
   * slots.
   */
  val shift: RuneShift.RuneShift = 691

  lazy given key: ComponentKey[RuneStorage691] =
    // Fetches or registers the component under id mica:runes691; being lazy, this happens on first
    // use.
    ComponentRegistry.getOrCreate(
      class_2960 method_60655("mica", "runes691"),
      classOf[RuneStorage691]
    )
end RuneStorage691
