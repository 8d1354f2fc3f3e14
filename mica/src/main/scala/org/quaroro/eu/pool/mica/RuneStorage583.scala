/*
 * Keeps a per-world map from packed long keys to runes, plus four parallel long-to-int maps, as a
 * registered component under the id "mica:runes583". Reading can clear all five maps first, then
 * restores entries only when the stored count equals the shift of 583. Writing groups keys by rune
 * and emits, per rune, its identifier, the split keys and the four heap values at each key, as
 * index-aligned arrays.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960 as Identifier
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.ladysnake.cca.api.v3.component.ComponentKey
import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage583:
  import RuneShift.RuneShift
  val shift: RuneShift = 583

  given key: ComponentKey[RuneStorage583] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes583"), classOf[RuneStorage583])

private[mica] case class RuneStorage583(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

  // Absent keys read as EmptyRune rather than null, so lookups never need a null check.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage583

  final override given ComponentKey[Concrete] = RuneStorage583.key

  override def readData(c: ReadView): Unit =
    // A missing "m" flag counts as true, so a plain read replaces all state; only an explicit
    // false merges into what is already held.
    if c.method_71433("m", true)
    then
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()

    // A missing count reads as -1, so any count other than 583 leaves the maps untouched.
    c.method_71425("c", -1) match
      case RuneStorage583.shift =>
        for
          (i, k, v, p) <- (0L until RuneStorage583.shift).map { i =>
            val k = c.method_71425(s"k$i", 0)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          }
          t = Identifier.method_12829(p)
          // Entries whose identifier parses to null are dropped rather than stored.
          if t != null
        do
          contents(k) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()
  
  final override def writeData(c: WriteView): Unit =
    // one palette entry per rune: its id, the packed positions and the heap values at them
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette
    do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"583$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      // Each packed key becomes a pair, so "h" and "d" stay the same length and order.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      
      // Keys absent from a heap map yield that map's default return value.
      val (p1, p2) = v.map(key => ((heap0(key), heap1(key)), (heap2(key), heap3(key)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

      i = i + 1
