/*
 * Keeps a rune for each packed long position in a world, plus four int maps keyed by the same
 * positions, and registers this storage as a component. readData may first clear every map, then
 * resolves identifiers only when the stored "c" value equals the shift 252. writeData groups
 * positions by rune, drops EmptyRune, and writes each group's identifier parts, split positions
 * and heap values under keys sharing one index.
 */
package org.quaroro.eu.pool.mica

import RuneShift.{*, given}

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage252(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {

  // Missing positions read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage252

  override final given ComponentKey[Concrete] = RuneStorage252.key

  override def readData(c: ReadView): Unit = {
    import scala.language.unsafeNulls

    // With "m" set (default true), all five maps are emptied so loaded entries replace the current
    // ones; otherwise they are added to them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // Only data written with shift 252 is accepted
    c.method_71425("c", -1L) match {
      // Any other value of "c", including the -1 default when it is absent, falls to the default
      // case and reads nothing.
      case RuneStorage252.shift =>
        (0L until RuneStorage252.shift)
          .map(i => ({
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            // If method_12829 returns null for p, Option turns it into None and that entry is
            // skipped.
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          }))
          .foreach((i, k, v, p) => Option(class_2960.method_12829(p)).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r)))
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    import scala.language.unsafeNulls

    // Positions grouped by rune, without empty runes
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // i numbers palette groups; all keys written for one group share it.
    var i = 0
    palette.foreach((k, v) => {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"252$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Position j of v becomes index j in both the h and d arrays.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Heap lookups follow v's order, keeping x arrays aligned with h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    })
  }

}

private[mica] object RuneStorage252 {
  val shift: RuneShift = 252
  final given key: ComponentKey[RuneStorage252] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes252"), classOf[RuneStorage252])
}
