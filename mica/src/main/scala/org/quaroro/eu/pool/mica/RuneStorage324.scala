/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int maps, registered as a
 * component under the identifier mica:runes324. readData may first clear all five maps. It then
 * reads 324 indexed key/value pairs only when the count under "c" equals the shift of 324. It
 * resolves each name through the rune registry into contents. writeData groups keys by rune and
 * writes one numbered block per distinct rune: its identifier parts, the split keys and each key's
 * four heap values.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import Rune.{*, given}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.registry.Registry
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage324:
  import RuneShift.*
  val shift: RuneShift = 324

  /**
   * Lazy, so getOrCreate runs on first access rather than when the object is initialised.
   */
  lazy given key: ComponentKey[RuneStorage324] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes324"), classOf[RuneStorage324])

private[mica] case class RuneStorage324(override val world: net.minecraft.world.World,
                                        override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        override val heap0: Long2IntMap = new Long2IntOpenHashMap,
                                        override val heap1: Long2IntMap = new Long2IntOpenHashMap,
                                        override val heap2: Long2IntMap = new Long2IntOpenHashMap,
                                        override val heap3: Long2IntMap = new Long2IntOpenHashMap
                                       ) extends AbstractRuneStorage:
  override type Concrete = RuneStorage324

  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // the "m" flag (on by default) clears the current state before reading
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // Any other count, including the -1 default when "c" is absent, reads nothing.
    c.method_71425("c", -1L) match
      case RuneStorage324.shift =>
        val a = (0L until RuneStorage324.shift).map { i =>
          val k = c.method_71425(s"k$i", 0L)
          val v = c.method_71424(s"v$i", 0)
          // The name is looked up by the read value v, not by i; a missing name falls back to the
          // empty rune key's string.
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        }
        for {
          (i, k, v, p) <- a
        } do {
          val t = Identifier.method_12829(p)
          // Option drops a null parse result, so that key is left out of contents.
          Option(t)
            .foreach(r => contents.update(k, summon[Registry[Rune]].method_63535(r)))
        }
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to keys, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]};
    // EmptyRune gets no block.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"324$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // The h and d arrays stay parallel to v, so index j in each refers to the same key.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Keys absent from a heap map yield that map's default return value.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  final override lazy given ComponentKey[Concrete] = RuneStorage324.key
