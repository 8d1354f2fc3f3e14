/*
 * Keeps a map from long keys to runes, plus four int maps on the same keys, and moves them through
 * component read and write views. A read may first empty all five maps, then loads runes only when
 * the stored count equals the shift. A write groups keys by rune, skips EmptyRune, and writes one
 * indexed set of fields per distinct rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage530(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

  // This runs at construction, so even a map passed in by the caller returns EmptyRune for absent
  // keys.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage530

  import RuneStorage530.{*, given}

  override final given ComponentKey[Concrete] = key

  override def readData(c: ReadView): Unit =
    // When this flag is set, the maps are emptied first, so the read replaces state instead of
    // merging into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    val count = c.method_71425("c", -1L)
    count match
      // Only a count of 530 loads anything; any other count, including the -1 default, leaves the
      // maps untouched.
      case RuneStorage530.shift =>
        (0L until RuneStorage530.shift).map: i =>
          val k = c.method_71425(s"k$i", 0L)
          val v = c.method_71424(s"v$i", 0)
          // The p field is keyed by the value v, not by the index i.
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        .foreach: (_, k, v, p) =>
          // A string that parses to null is skipped, so that key keeps its earlier rune.
          Option(class_2960.method_12829(p)).foreach: r =>
            contents.update(k, byHavingRegistry.method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // This inverts contents, so {1→A, 2→A, 3→EmptyRune} becomes {A→[1, 2]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i       = 0
    palette.foreach: (k, v) =>
      val ns = registryFor(using byHavingRegistry).method_10221(k)
      c.method_71469(s"530$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // The four heap maps are read at the same keys, so the x arrays match h and d index for
      // index.
      val (p1, p2) = v.map: x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(x => x.asInstanceOf[Int]))
      i += 1

private[mica] object RuneStorage530:
  import RuneShift.given
  val shift: RuneShift.RuneShift = 530

  final given key: ComponentKey[RuneStorage530] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes530"),
      classOf[RuneStorage530],
    )
