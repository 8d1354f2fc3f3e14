/*
 * Keeps a world-bound map from long keys to runes, plus four int maps keyed the same way, and
 * moves them through Cardinal Components' read and write views. Reading may first clear all five
 * maps, then fills contents only when the stored "c" marker equals the companion's shift. Writing
 * inverts contents into a palette of rune to keys and emits one indexed group of entries per rune.
 * The companion supplies both the shift and the component key.
 */
package org.quaroro.eu.pool.mica

import scala.jdk.CollectionConverters.*

import net.minecraft.*
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import Duck.*

private[mica] case class RuneStorage336(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage336
  // Lookups of missing keys yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so data without "m" also wipes every map before loading.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // any stored layout other than this shift is ignored
    c.method_71425("c", -1) match
      case RuneStorage336.shift =>
        for
          i <- 0L until RuneStorage336.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do
          val t = class_2960.method_12829(p)
          // An unparsable id parses to null, which Option drops, leaving that key unset.
          Option(t).foreach: r =>
            contents.asScala(k) = summon[HasRegistry[Rune]].method_63535(r)
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Groups keys by rune, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}; explicit EmptyRune
    // entries are removed so they are not written.
    val palette = contents.asScala.groupMap(_(1))(_(0)) - EmptyRune
    var i = 0
    for ((k, v) <- palette)
      val ns = summon[HasRegistry[Rune]].registryFor.method_10221(k)
      c.method_71469(s"336$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Heap values are read per key in the same order as v, so each x array lines up index by
      // index with the h and d arrays.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(
        s"x${i}0",
        x0.toArray
          .map:
            case s: java.lang.Integer => s.intValue
            case null => 0,
      )
      c.method_71473(
        s"x${i}1",
        x1.toArray
          .map:
            case s: java.lang.Integer => s.intValue
            case null => 0,
      )
      c.method_71473(
        s"x${i}2",
        x2.toArray
          .map:
            case s: java.lang.Integer => s.intValue
            case null => 0,
      )
      c.method_71473(
        s"x${i}3",
        x3.toArray
          .map:
            case s: java.lang.Integer => s.intValue
            case null => 0,
      )
      i += 1

  override given ComponentKey[Concrete] = RuneStorage336.key
end RuneStorage336

private[mica] object RuneStorage336:
  /**
   * readData loads entries only when the stored "c" value equals this.
   */
  val shift = 336: RuneShift.RuneShift
  /**
   * Registers or fetches the component key under the mica:runes336 id.
   */
  final given key: ComponentKey[RuneStorage336] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes336"),
    classOf[RuneStorage336],
  )
end RuneStorage336
