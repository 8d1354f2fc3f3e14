/*
 * Stores, for one world, a map from packed long positions to runes, plus four int tables keyed by
 * the same positions. Reading can first clear all five maps, then loads entries only when the
 * stored layout marker equals the shift value. Writing groups positions by rune and, for each
 * rune, stores its identifier as namespace and path, the positions split by unpackLong into two
 * arrays, and the four table values in the same order.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.`map AsScala`
import RuneShift.RuneShift

import Duck.mkMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_2960
import net.minecraft.world.World

private[mica] object RuneStorage230:
  val shift: RuneShift = 230

  /**
   * The component key is fetched or created under the mica namespace, and the override below hands
   * it out as the given instance.
   */
  given key: ComponentKey[RuneStorage230] = ComponentRegistry getOrCreate (class_2960.method_60655("mica", "runes230"), classOf[RuneStorage230])

private[mica] case class RuneStorage230(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Lookups of absent positions return EmptyRune instead of null.
  contents defaultReturnValue EmptyRune
  override type Concrete = RuneStorage230
  override given ComponentKey[Concrete] = RuneStorage230.key

  override def readData(c: ReadView): Unit =
    // Clearing is the default when the "m" flag is absent; if it is false, loaded entries are
    // written over the existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // only the 230 layout is accepted; anything else is ignored
    val shiftVersion = c.method_71425("c", -1L)
    shiftVersion match
      case RuneStorage230.shift =>
        for
          i <- 0L until RuneStorage230.shift
          // The value v picks which "p" identifier is read, so several positions can share one
          // string; a missing string falls back to the empty rune's key.
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          t <- Option(class_2960.method_12829(p)) // ids that fail to parse are skipped
        do
          contents.update(k, byHavingRegistry[Rune] method_63535 t)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, without the empty rune
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("230" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Index j of the h, d and x arrays always refers to the same position, because all of them
      // iterate v in one order.
      val (h, l) = (for ns <- v yield unpackLong(ns)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = (for ns <- v yield
        ((heap0(ns), heap1(ns)),
        (heap2(ns), heap3(ns)))
      ).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
