/*
 * Keeps a world's map from long keys to runes, plus four parallel long-to-int maps, as a component
 * registered under mica:runes116. readData may clear every map, then fills contents only when the
 * stored count equals the companion's shift. writeData groups keys by rune and writes, per rune,
 * its identifier parts, the split keys and the four heap values for those keys.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import net.minecraft.class_2960
import net.minecraft.class_1937
import net.minecraft.class_11372
import net.minecraft.class_11368
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private[mica] case class RuneStorage116(
    val world: class_1937,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    val heap0: Long2IntMap = new Long2IntOpenHashMap(),
    val heap1: Long2IntMap = new Long2IntOpenHashMap(),
    val heap2: Long2IntMap = new Long2IntOpenHashMap(),
    val heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage116

  // Missing keys read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so a plain read empties all five maps; the heaps are only cleared
    // here, never refilled.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    val count = c.method_71425("c", -1L)
    count match
      // Stable-identifier pattern: entries are read only when the count equals shift; the default
      // -1 or any other count leaves the maps as the flag left them.
      case RuneStorage116.shift =>
        for
            (i, k, v, p) <-
              (0l until RuneStorage116.shift)
                .map(i =>
                  val k = c.method_71425("k" + i, 0l)
                  val v = c.method_71424("v" + i, 0)
                  val p = c.method_71428("p" + v, emptyRuneKey.toString)
                  (i, k, v, p)
                )
            // Text that does not parse as an identifier gives null, and that entry is skipped
            // rather than stored.
            t = class_2960.method_12829(p)
            if t != null
        do contents(k) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()

  override def writeData(c: class_11372) =
    // Inverts contents into rune to keys, e.g. {1->A, 2->A, 3->B} gives A->[1,2], B->[3];
    // EmptyRune entries are not written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    for ((k, v), i) <- palette.zipWithIndex do
      val ns = registryFor(byHavingRegistry[Rune])
        .method_10221(k)
      c.method_71469("116" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // unpackLong splits each key into two parts, stored as parallel arrays under h and d.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) =
        // A key missing from a heap yields that map's default return value.
        v.map(x =>
          ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
        ).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(
        "x" + i + "0",
        x0.toArray.map(_.asInstanceOf[Any] match
          case null => 0
          case x    => x.asInstanceOf[Int]
        )
      )
      c.method_71473(
        "x" + i + "1",
        x1.toArray.map(_.asInstanceOf[Any] match
          case null => 0
          case x    => x.asInstanceOf[Int]
        )
      )
      c.method_71473(
        "x" + i + "2",
        x2.toArray.map(_.asInstanceOf[Any] match
          case null => 0
          case x    => x.asInstanceOf[Int]
        )
      )
      c.method_71473(
        "x" + i + "3",
        x3.toArray.map(_.asInstanceOf[Any] match
          case null => 0
          case x    => x.asInstanceOf[Int]
        )
      )

  final override lazy given ComponentKey[Concrete] = RuneStorage116.key

private[mica] object RuneStorage116:
  val shift: RuneShift.RuneShift = RuneShift(116)
  /**
   * Lazy, so the registry is only touched on first use of the key.
   */
  final lazy given key: ComponentKey[RuneStorage116] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes116"),
    classOf[RuneStorage116]
  )
