/*
 * Keeps a map from long keys to Rune values, plus four parallel long-to-int maps, and saves and
 * loads them as a component. writeData groups keys by rune into numbered palette slots. For each
 * slot it writes the rune's id parts, the keys split by unpackLong, and the four heap values of
 * each key. readData may first clear all five maps, then refills contents only when the stored "c"
 * value matches the shared shift. The companion registers the component key on first use, and the
 * class exposes it as its given.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960
import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}
import RuneShift.*

/** The concrete type of rune storage implemented in terms of a
  * `Long2ObjectMap` instance.
  */
private[mica] case class RuneStorage137
    ( val world: class_1937
    , val contents
      : Long2ObjectMap[Rune] = Duck.mkMap()
    , val heap0: Long2IntMap = Long2IntOpenHashMap()
    , val heap1: Long2IntMap = Long2IntOpenHashMap()
    , val heap2: Long2IntMap = Long2IntOpenHashMap()
    , val heap3: Long2IntMap = Long2IntOpenHashMap()
    ) extends AbstractRuneStorage:
  override type Concrete = RuneStorage137

  // Lookups of absent keys return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // "m" defaults to true, so a missing flag clears all five maps before loading; only an
    // explicit false keeps existing entries.
    if c.method_71433("m", true)
    then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    end if
    c.method_71425("c", -1L) match
    // Any other "c" value, including the default -1, loads nothing.
    case RuneStorage137.shift =>
      (0L until RuneStorage137.shift)
        .map: i =>
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        .foreach:
          case (_, k, _, p) =>
            // A name that fails to parse yields null, so Option skips that entry and leaves its
            // key unchanged.
            Option(class_2960.method_12829(p)).foreach: r =>
              contents.update(k, summon[class_2385[Rune]].method_63535(r))
    case _ => ()
  end readData

  override def writeData(c: class_11372): Unit =
    // Inverts contents into rune -> keys, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}; i
    // numbers these groups in iteration order.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach:
      case (k, v) =>
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
        c.method_71469("137" + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())

        val (h, l) = v.map(unpackLong(_)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)

        // Heap values follow the same key order, so position j in every array of slot i belongs to
        // one key.
        val (p1, p2) = v.map: x =>
            ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
          .unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // missing entries come back as null and are written as 0
        c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1
  end writeData

  final override lazy given ComponentKey[Concrete] = RuneStorage137.key

end RuneStorage137

private[mica] object RuneStorage137:
  val shift: RuneShift = RuneShift(137)

  final lazy given key : ComponentKey[RuneStorage137] =
    ComponentRegistry.getOrCreate
      ( class_2960.method_60655("mica", "runes137")
      , classOf[RuneStorage137]
      )
end RuneStorage137
