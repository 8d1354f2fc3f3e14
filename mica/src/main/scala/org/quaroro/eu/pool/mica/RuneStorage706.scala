/*
 * Keeps a map from packed long positions to runes, plus four long-to-int tables keyed the same
 * way, and saves and loads it through ReadView and WriteView as a component registered as
 * mica:runes706. Reading may clear every map first, then loads entries only when the stored "c"
 * value equals shift. Writing groups positions by rune and writes one indexed block of keys per
 * rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

import RuneShift.*

private[mica] case class RuneStorage706
(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage706

  // Positions without a stored rune read as the empty rune
  contents.defaultReturnValue(EmptyRune)

  import RuneStorage706.{*, given}

  override final lazy given ComponentKey[Concrete] = key

  override def readData(c: ReadView): Unit =
    // Absence of "m" reads as true, so maps are cleared unless "m" was stored as false; when it is
    // false, loaded entries merge into the existing ones.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // A "c" value other than shift, including a missing one read as -1, loads nothing.
    c.method_71425("c", -1L) match
      case RuneStorage706.shift =>
        for
          (i, k, v, p) <- (0L until RuneStorage706.shift).map { i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            // The identifier key is indexed by v rather than i, so several k entries can share one
            // p entry.
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          }
          // Strings that fail to parse give None, and that entry is skipped.
          r <- Option(Identifier.method_12829(p))
        do {
          contents(k) = byHavingRegistry[Rune].method_63535(r)
        }
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Example: positions 1 and 5 holding rune A and position 3 holding B give {A -> [1, 5], B ->
    // [3]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"706$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, d) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", d.toArray)
      // Each position's four heap values are split into four columns that stay in the same order
      // as h{i} and d{i}.
      val (xy, uv) = v.map(pos => (heap0(pos), heap1(pos)) -> (heap2(pos), heap3(pos))).unzip
      val (x0, x1) = xy.unzip
      val (x2, x3) = uv.unzip
      // Missing heap entries are written as zero
      c.method_71473(s"x${i}0", x0.toArray.map(n => if n == null then 0 else n.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(n => if n == null then 0 else n.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(n => if n == null then 0 else n.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(n => if n == null then 0 else n.intValue))
      i += 1
    }

private[mica] object RuneStorage706:
  val shift: RuneShift = 706

  /**
   * The instance's given key resolves to this same value.
   */
  final lazy given key: ComponentKey[RuneStorage706] = ComponentRegistry.getOrCreate(
    Identifier.method_60655("mica", "runes706"),
    classOf[RuneStorage706]
  )
