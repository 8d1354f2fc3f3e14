/*
 * Keeps a map from packed long positions to runes, plus four per-position int maps, as a synced
 * component tied to a world. readData may clear every map, then fills contents entry by entry only
 * when the stored "c" value equals the companion's shift. writeData groups positions by rune and
 * writes, per rune slot i, the rune's id parts and parallel arrays of unpacked positions and heap
 * values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{ Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap }
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ ComponentKey, ComponentRegistry }

import org.ladysnake.cca.api.v3.component.sync.{ AutoSyncedComponent, PlayerSyncPredicate }

import collection.convert.ImplicitConversions.*

private [mica] case class RuneStorage218(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage, PlayerSyncPredicate, AutoSyncedComponent:
  // Long2ObjectMap.get on an absent position returns EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage218

  override def readData(c: ReadView): Unit = {
    // A true flag means a full replace: all five maps are emptied before loading.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    c.method_71425("c", -1L) match {
      case RuneStorage218.shift =>
        for {
          i <- 0L until RuneStorage218.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        } Option(class_2960.method_12829(p)) foreach { t =>
          contents(k) = byHavingRegistry.method_63535(t)
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit =
    // positions grouped by the rune stored at them
    val palette = (contents.groupMap(_._2)(_._1)) - EmptyRune
    var i = 0
    for ((k, v) <- palette)
      val ns = registryFor(byHavingRegistry) method_10221 k

      c.method_71469("218" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // h, d and the four x arrays all follow v's order, so index j of each describes the same
      // position.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // A position missing from a heap map contributes that map's default return value.
      val (p1, p2) = (v map (x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  override given ComponentKey[Concrete] = RuneStorage218.key

private [mica] object RuneStorage218:

  val shift: RuneShift.RuneShift = RuneShift(218)
  // lazy defers the registry lookup until the key is first used.
  lazy given key: ComponentKey[RuneStorage218] =
    ComponentRegistry getOrCreate (class_2960 method_60655 ("mica", "runes218"), classOf[RuneStorage218])
