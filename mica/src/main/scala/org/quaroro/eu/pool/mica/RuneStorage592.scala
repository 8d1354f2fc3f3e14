/*
 * Keeps, per world, a map from packed long positions to runes plus four per-position integer
 * tables, and moves them through the component's read and write views. `readData` optionally
 * clears every map, then fills runes only from a fixed-size block of keyed slots. `writeData`
 * groups positions by rune and writes one indexed set of arrays per rune. The companion supplies
 * the component key that the class exposes as a given.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_1937
import scala.collection.convert.ImplicitConversions.given
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2IntMap

private[mica] case class RuneStorage592(val world: class_1937,
                                        val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        val heap0: Long2IntMap = Long2IntOpenHashMap(),
                                        val heap1: Long2IntMap = Long2IntOpenHashMap(),
                                        val heap2: Long2IntMap = Long2IntOpenHashMap(),
                                        val heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage592
  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override given ComponentKey[Concrete] = RuneStorage592.key
  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so when it is absent the read replaces the stored state; an
    // explicit false merges into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    (c.method_71425("c", -1): @annotation.switch) match
      // Slots are read only when the count equals shift; any other value, including the -1
      // default, leaves contents untouched.
      case RuneStorage592.shift =>
        (0L until RuneStorage592.shift).map(i => {
          val k = c.method_71425(s"k$i", 0)
          val v = c.method_71424(s"v$i", 0)
          // The rune id is keyed by the slot's value v, not by i; ids that fail to parse (null)
          // are skipped.
          val p = c.method_71428(s"p$v", emptyRuneKey.toString())
          (i, k, v, p)
        }).foreach((i, k, v, p) => Option(class_2960.method_12829(p)).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r)))
      case _ => ()
  override def writeData(c: class_11372): Unit =
    // positions grouped by rune, without empty runes
    val palette = contents.groupMap(_(1))(_(0)) - EmptyRune
    // Gives each rune its own suffix, in palette iteration order.
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"592$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Each position is split by unpackLong into two halves, stored as parallel arrays.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Index j of every array refers to the same position, v(j).
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null table values are written as 0.
      c.method_71473(s"x$i" + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x$i" + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x$i" + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x$i" + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1

private[mica] object RuneStorage592:
  val shift: RuneShift = 592
  given key: ComponentKey[RuneStorage592] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes592"),
      classOf[RuneStorage592]
    )
