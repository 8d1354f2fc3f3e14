/*
 * Keeps a per-world map from long keys to Rune values, plus four long-to-int maps, as a component
 * registered under mica:runes668. readData may clear all five maps, then restores contents from
 * indexed fields only when the stored count matches shift. writeData groups keys by rune and
 * writes each rune's identifier parts, its keys split by unpackLong, and each key's four heap
 * values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage668(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Missing keys read as EmptyRune, the value writeData leaves out of its palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage668

  override def readData(c: ReadView): Unit = {
    // This flag defaults to true, so unless it is stored as false, the loaded data replaces what
    // was held instead of merging with it.
    if c.method_71433("m", true) then {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    val count = c.method_71425("c", -1)
    // only data written for exactly 668 entries is accepted
    count match {
      case RuneStorage668.shift =>
        (0L until RuneStorage668.shift)
          .map(i =>
            val k = c.method_71425(s"k$i", 0)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          )
          .foreach((_, k, _, p) =>
            Option(class_2960.method_12829(p)).foreach(r =>
              contents.update(k, byHavingRegistry[Rune].method_63535(r))
            )
          )
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune-to-keys, e.g. {1->A, 2->A, 3->B} gives A->[1,2], B->[3].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"668$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Each key's four heap values are split so that x<i>0 to x<i>3 stay index-aligned with h<i>
      // and d<i>.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x))
      i += 1
    }
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage668.key
}

private[mica] object RuneStorage668 {
  val shift = RuneShift(668)

  /**
   * Registered on first use of the given.
   */
  final lazy given key: ComponentKey[RuneStorage668] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes668"), classOf[RuneStorage668])
}
