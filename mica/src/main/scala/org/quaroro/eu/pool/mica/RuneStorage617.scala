/*
 * Keeps a per-world map from packed long positions to runes, with four int maps keyed by the same
 * positions, and moves them to and from a saved view. readData may first clear all five maps, then
 * fills contents only when the stored "c" value equals the shift constant. writeData groups
 * positions by rune and writes one numbered block of keys per rune. The companion object supplies
 * that constant and the component key this class provides as its given.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage617
(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Positions with no entry read back as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage617

  override given ComponentKey[Concrete] = RuneStorage617.key

  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so a view without it replaces the current state rather than
    // merging into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any other value, including the -1 default for a missing entry, leaves contents as they are.
    c.method_71425("c", -1) match {
      case RuneStorage617.shift =>
        (0L until RuneStorage617.shift)
          .map(i => {
            val k = c.method_71425(s"k$i", 0)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          })
          .foreach((_, k, _, p) => {
            // An id that does not parse gives null, and that entry is skipped.
            val t = class_2960.method_12829(p)
            Option(t)
              .foreach(r => {
                contents(k) = byHavingRegistry[Rune].method_63535(r)
              })
          })
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by the rune stored there; empty runes are not written
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Block index shared by every key written for one rune.
    var i = 0
    palette.foreach((k, v) => {
      val ns = registryFor(byHavingRegistry[Rune])
        .method_10221(k)
      c.method_71469(s"617$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // Each position is split into two parts, stored as two parallel arrays.
      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // A position missing from a heap map is written as 0.
      c.method_71473(s"x${i}0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
      i += 1
    })
  }
}

private[mica] object RuneStorage617 {
  val shift: RuneShift = 617
  given key: ComponentKey[RuneStorage617] = ComponentRegistry
    .getOrCreate(class_2960.method_60655("mica", "runes617"), classOf[RuneStorage617])
}
