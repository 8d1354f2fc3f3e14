/*
 * Keeps a map from long keys to runes, plus four long-to-int side maps, as a component that is
 * saved to and loaded from data views. readData can clear every map, then loads slots only when
 * the stored marker equals the companion's shift. writeData groups keys by rune and writes each
 * rune's identifier, its split keys and their side-map values as parallel arrays under one index
 * suffix.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import Duck.{mkMap, given}
import RuneShift.RuneShift
import net.minecraft.class_2960
import net.minecraft.class_2385
import net.minecraft.class_1937
import net.minecraft.class_11368 as ReadView
import net.minecraft.class_11372 as WriteView
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.{Long2ObjectMap as L2OMap, Long2IntMap as L2IMap, Long2IntOpenHashMap as L2I}

private[mica] case class RuneStorage728 (
   world: class_1937,
   contents: L2OMap[Rune] = mkMap[Rune](),
   heap0: L2IMap = new L2I(),
   heap1: L2IMap = new L2I(),
   heap2: L2IMap = new L2I(),
   heap3: L2IMap = new L2I()
) extends AbstractRuneStorage:
  // Absent keys read back as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage728

  final override given ComponentKey[Concrete] = RuneStorage728.key

  override def readData(c: ReadView): Unit =
    // A missing "m" counts as true, so stored state is wiped; false merges loaded slots into
    // existing entries.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    (c.method_71425("c", -1): @annotation.switch) match
      // A missing "c" gives -1 and loads nothing.
      case RuneStorage728.shift =>
        // Slot i reads "k"+i and "v"+i, then the identifier "p"+v, so with v=2 slot 3 uses "p2".
        for
          (_, k, _, p) <- (0L until RuneStorage728.shift).map { i =>
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          }
          // Option wraps a null from parsing, so an unparsable identifier skips that slot.
          r <- Option(class_2960.method_12829(p))
        do
          contents.update(k, summon[class_2385[Rune]].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // For example, {5->A, 9->A, 7->B} gives {A->[5,9], B->[7]}, with EmptyRune keys dropped.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    for
      case (k, v) <- palette
    do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("728" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)

      // h, d and the x arrays all follow the key order of v, so position j describes the same key
      // in each.
      val (h, l) = v.map(e => unpackLong(e)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      val (p1, p2) = v.map { x =>
        (
          (heap0.apply(x), heap1.apply(x)),
          (heap2.apply(x), heap3.apply(x))
        )
      }
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1

private[mica] object RuneStorage728:
  val shift: RuneShift = 728

  given key: ComponentKey[RuneStorage728] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes728"),
    classOf[RuneStorage728]
  )
