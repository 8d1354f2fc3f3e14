/*
 * Stores a per-world component that maps long position keys to Rune values, with four long-to-int
 * maps keyed the same way. writeData writes one numbered block for each rune it holds, leaving out
 * the empty rune. readData clears everything when the "m" entry reads true, and restores rune
 * entries only when "c" equals 169.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960 as Identifier
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs.*
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*
import RuneShift.RuneShift

private[mica] case class RuneStorage169
    ( world: World
    , contents: Long2ObjectMap[Rune] = Duck.mkMap()
    , heap0: Long2IntMap = Long2IntOpenHashMap()
    , heap1: Long2IntMap = Long2IntOpenHashMap()
    , heap2: Long2IntMap = Long2IntOpenHashMap()
    , heap3: Long2IntMap = Long2IntOpenHashMap()
    )
  extends AbstractRuneStorage:

  override type Concrete = RuneStorage169

  // Positions that are absent then read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // The default is -1, so a view without "c", or with any value other than 169, leaves the
    // contents unchanged.
    c.method_71425("c", -1L) match
      case RuneStorage169.shift =>
        for
          (i, k, v, p) <- (0L until RuneStorage169.shift).map { i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            // The name entry is looked up by the stored v, not by i, and a missing one falls back
            // to the empty rune's key.
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          }
        do
            val t = Identifier.method_12829(p)
            // A name that cannot be parsed gives null, so that entry is skipped.
            Option(t).foreach { r =>
              contents(k) = byHavingRegistry[Rune].method_63535(r)
            }
      case _ => ()
  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune, without the empty rune
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Block index, in iteration order: if rune A sits at positions 5 and 9 and comes first, its
    // block writes two-element arrays under "h0", "d0" and "x00" to "x03".
    var i = 0
    for
      (k, v) <- palette
    do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("169" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // A position missing from a heap map gives that map's default return value.
      val (x0, x1) = v.map(j => ((heap0(j), heap1(j)), (heap2(j), heap3(j)))).unzip
      val (x01, x11) = x0.unzip
      val (x21, x31) = x1.unzip
      c.method_71473("x" + i + "0", x01.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x11.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x21.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x31.toArray.map(_.asInstanceOf[Int]))
      i += 1
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage169.key

private[mica] object RuneStorage169 :
  val shift: RuneShift = 169

  /**
   * Lazy, so getOrCreate runs the first time the key is used.
   */
  final lazy given key: ComponentKey[RuneStorage169] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes169"), classOf[RuneStorage169])
