/*
 * Persists a per-world component that maps long keys to Rune registry entries and keeps four
 * parallel long-to-int tables. Reading clears every map unless the "m" flag is stored as false,
 * then loads key-to-rune entries only when the stored count equals the companion's shift. Writing
 * groups keys by rune, leaves out EmptyRune, and writes each rune's id, its keys split into two
 * halves, and the keys' values from the four tables.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.*
import net.minecraft.storage.ReadView
import net.minecraft.world.World
import net.minecraft.storage.WriteView
import net.minecraft.class_2960

private[mica] case class RuneStorage596(
  val world:    World,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0:    Long2IntMap = new Long2IntOpenHashMap,
  val heap1:    Long2IntMap = new Long2IntOpenHashMap,
  val heap2:    Long2IntMap = new Long2IntOpenHashMap,
  val heap3:    Long2IntMap = new Long2IntOpenHashMap)
extends AbstractRuneStorage:
  override type Concrete = RuneStorage596
  import RuneStorage596.*

  // Keys with no entry read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override given ComponentKey[Concrete] = RuneStorage596.key

  override def readData(c: ReadView): Unit =
    // A missing flag counts as true, so the old state is cleared unless the data turns that off.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // A missing count reads as -1, falling to the default case, so nothing loads.
    val n = c.method_71425("c", -1L)

    // Only data tagged with this storage's shift is accepted
    n match
      case RuneStorage596.shift =>
        val palette = (0L until RuneStorage596.shift).map { i =>
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          // The path is looked up by the value v rather than the index i, so several keys can
          // share one path entry; if it is absent, the empty rune's id is used.
          val p = c.method_71428("p" + v, emptyRuneKey.toString())
          (i, k, v, p)
        }
        for (i, k, v, p) <- palette do
          val r = class_2960.method_12829(p)
          // A null id is skipped, so that key keeps whatever it held before, or EmptyRune.
          if r != null then
            contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune -> keys; for example, {1->A, 2->A, 3->B} gives A->[1,2] and
    // B->[3], and each group is written under its own index i.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("596" + i, ns.method_12836())
      c.method_71469("p" + i.toString(), ns.method_12832())
      // Every key is split by unpackLong, and the two parts go into the parallel arrays h<i> and
      // d<i>.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i.toString(), h.toArray)
      c.method_71473("d" + i.toString(), l.toArray)
      // The table values are collected in the same key order, so position j in each x array lines
      // up with position j in h and d.
      val (p1, p2) = v.map { x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473("x" + i.toString() + "0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i.toString() + "1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i.toString() + "2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i.toString() + "3", x3.toArray.map(x => if x == null then 0 else x))
      i += 1
    }

private[mica] object RuneStorage596:
  /**
   * readData only loads data whose stored count "c" equals this value.
   */
  val shift: RuneShift.RuneShift = RuneShift(596)

  given key: ComponentKey[RuneStorage596] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes596"),
      classOf[RuneStorage596])
