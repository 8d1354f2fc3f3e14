/*
 * Keeps runes by packed long position plus four int maps keyed by those positions, and saves them
 * as a world component. Reading clears every map unless "m" is false, then loads entries only when
 * "c" equals the companion's shift. Writing groups positions by rune, skipping EmptyRune, into one
 * numbered block per rune.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import net.minecraft.{class_1937, class_2960}
import net.minecraft.class_2385
import net.minecraft.class_11368
import net.minecraft.class_11372
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2IntMap

import Rune.given
import Duck.mkMap

private[mica] case class RuneStorage539(world: class_1937, contents: Long2ObjectMap[Rune] = mkMap(), heap0: Long2IntMap = Long2IntOpenHashMap(), heap1: Long2IntMap = Long2IntOpenHashMap(), heap2: Long2IntMap = Long2IntOpenHashMap(), heap3: Long2IntMap = Long2IntOpenHashMap()) extends AbstractRuneStorage:
  // Lookups of absent positions yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage539

  override def readData(c: class_11368): Unit =
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    (c.method_71425("c", -1): @unchecked) match
    // Matches against the stable shift value, so any other "c", including the -1 default for a
    // missing key, loads nothing.
    case RuneStorage539.shift =>
      for
        i <- 0L until RuneStorage539.shift
        k = c.method_71425("k" + i, 0L)
        v = c.method_71424("v" + i, 0)
        p = c.method_71428("p" + v, emptyRuneKey.toString)
        // A null from an unparsable id becomes None, so that entry is skipped instead of failing
        // the read.
        r <- Option(class_2960.method_12829(p))
      do contents.update(k, summon[class_2385[Rune]].method_63535(r))
    case _ => ()

  override def writeData(c: class_11372): Unit =
    // positions grouped by the rune placed there, empty runes left out
    val palette = contents.groupMap((_, v) => v)((k, _) => k) - EmptyRune
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("539" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      // Index j of the "h", "d" and every "x" array describes the same position, since all are
      // built from v in one order.
      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  override given ComponentKey[Concrete] = RuneStorage539.key

private[mica] object RuneStorage539:
  /**
   * Serves both as the tag readData expects under "c" and as the count of indexed entries it
   * reads.
   */
  val shift: RuneShift.RuneShift = RuneShift(539)

  given key: ComponentKey[RuneStorage539] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica","runes539"),classOf[RuneStorage539])
