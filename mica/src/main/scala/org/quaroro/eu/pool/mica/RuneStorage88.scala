/*
 * Keeps a per-World map from long positions to Rune (absent positions give EmptyRune) plus four
 * long-to-int maps, and is registered as a component under "mica:runes88". readData may first
 * clear all five maps, then fills contents only when the value stored under "c" equals shift.
 * writeData groups positions by rune and writes each group under a numeric suffix, as an
 * identifier pair plus parallel arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960 as Identifier
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private[mica] case class RuneStorage88(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage88
  override given ComponentKey[Concrete] = RuneStorage88.key
  override def readData(c: ReadView): Unit =
    // The clear runs before any entry is read, so loaded entries replace the old state rather than
    // merge into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any other value, including the default -1, leaves the maps as they are.
    c.method_71425("c", -1L) match
      case RuneStorage88.shift =>
        (0L until RuneStorage88.shift).map: i =>
          val k = c.method_71425(s"k$i", 0L)
          val v = c.method_71424(s"v$i", 0)
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        .foreach: (i, k, v, p) =>
          // An entry whose identifier string does not parse to a non-null value is skipped.
          Option(Identifier.method_12829(p)).foreach: r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Each group takes the next suffix: 0, 1, 2 and so on.
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("88" + i, ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // The two halves stay in the same order as v, so index j of "h" and "d" belongs to the same
      // position.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // A position missing from a heap map reads as fastutil's default of 0.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(x => x.asInstanceOf[Int]))
      i += 1

private[mica] object RuneStorage88:
  val shift: RuneShift.RuneShift = RuneShift(88)
  given key: ComponentKey[RuneStorage88] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes88"), classOf[RuneStorage88])
