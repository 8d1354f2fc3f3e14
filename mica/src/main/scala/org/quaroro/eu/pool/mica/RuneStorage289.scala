/*
 * Keeps a per-world map from packed long positions to runes, plus four long-to-int tables keyed by
 * the same positions, and registers it as a component under mica:runes289. readData can clear all
 * five maps first. It then loads numbered k/v/p entries only when the stored count equals the
 * shift. writeData emits one group of arrays for each distinct non-empty rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage289(world: World,
                                    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                    heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                    heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                    heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                    heap3: Long2IntMap = new Long2IntOpenHashMap())
  extends AbstractRuneStorage:
  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage289

  override def readData(c: ReadView): Unit =
    // The m flag defaults to true, so data without it replaces all five maps rather than merging
    // into them.
    if (c.method_71433("m", true))
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    val count = c.method_71425("c", -1L)
    // Only the 289-entry layout is understood; any other count is ignored.
    count match
      // Entries 0 until the shift are read; the rune id comes from the p entry named by v, not by
      // i, falling back to the empty rune's id.
      case RuneStorage289.shift =>
        (0L until RuneStorage289.shift)
          .map: i =>
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          .foreach: (_, k, _, p) =>
            // Option turns a null parse result into None, so that entry is skipped.
            Option[class_2960](class_2960.method_12829(p))
              .foreach: r =>
                contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Positions grouped by rune, empty runes left out.
    val palette = contents
      .groupMap(_._2)(_._1) - EmptyRune
    // i numbers the distinct runes, so all keys written for one rune share its suffix.
    var i = 0
    for ((k, v) <- palette)
      val ns = registryFor(using byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("289" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Each position is split by unpackLong into two halves; a rune at three positions yields two
      // length-3 arrays.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v
        .map(m => ((heap0(m), heap1(m)), (heap2(m), heap3(m))))
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  final override given ComponentKey[Concrete] = RuneStorage289.key

private[mica] object RuneStorage289:
  val shift: RuneShift.RuneShift = RuneShift(289)

  final given key: ComponentKey[RuneStorage289] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes289"),
                                  classOf[RuneStorage289])
