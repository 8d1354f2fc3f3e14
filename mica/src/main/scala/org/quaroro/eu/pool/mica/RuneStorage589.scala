/*
 * Keeps a per-world component that maps long keys to Rune values, plus four Long2IntMap tables
 * keyed the same way. readData can first clear all five maps, then loads entries only when the
 * stored count "c" equals 589, resolving each "p" string through the Rune registry. writeData
 * groups keys by rune, leaves out EmptyRune, and writes each group's registry id, split keys and
 * four heap columns under a shared running index.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift

import net.minecraft.*

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.*

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage589(

  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()

) extends AbstractRuneStorage:

  // Lookups of absent keys then return EmptyRune instead of null, so every unset slot reads as
  // empty.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage589

  final override given ComponentKey[Concrete] = RuneStorage589.key

  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so data without "m" still resets all maps before loading, while
    // false merges loaded entries over the existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    (c.method_71425("c", -1): @unchecked) match
      // Only a count of 589 is handled; any other value, including the default of -1 when "c" is
      // absent, reads nothing.
      case RuneStorage589.shift =>
        (0L until RuneStorage589.shift)
          .map(i =>
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)

            val p = c.method_71428("p" + v, emptyRuneKey.toString)

            (i, k, v, p)
          )
          .foreach((i, k, v, p) =>
            val t = class_2960.method_12829(p)

            Option(t).foreach(t =>
              contents(k) = byHavingRegistry[Rune].method_63535(t)
            )
          )
      case _ => ()

  override def writeData(c: class_11372): Unit =

    // Inverts contents into rune → keys; for example {1→A, 2→A, 3→B} gives A→[1,2] and B→[3].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // Each palette entry gets the next index, so all arrays written for one rune share one suffix.
    var i = 0
    palette.foreach((k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)

      c.method_71469("589" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      val (h, l) = v.map(unpackLong).unzip

      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip

      val (x0, x1) = p1.unzip

      val (x2, x3) = p2.unzip

      // absent heap entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))

      i = i + 1
    )

private[mica] object RuneStorage589:

  /**
   * readData loads data only when the stored count "c" equals this value.
   */
  val shift: RuneShift = 589

  given key: ComponentKey[RuneStorage589] = ComponentRegistry
    .getOrCreate(class_2960.method_60655("mica", "runes589"), classOf[RuneStorage589])
