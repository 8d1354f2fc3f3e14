/*
 * Holds a map from long keys to Rune values, which reads EmptyRune when a key is missing, plus
 * four long-to-int side maps, and moves them to and from keyed data views. readData may clear all
 * maps first, then loads indexed entries only when the stored count "c" equals shift, resolving
 * each identifier through the Rune registry. writeData groups keys by rune, skips EmptyRune, and
 * writes one numbered block per rune. The companion registers the component key that the class
 * hands out.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs._
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import RuneShift.RuneShift
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage375(world: class_1937, contents: Long2ObjectMap[Rune] = Duck.mkMap(), heap0: Long2IntMap = new Long2IntOpenHashMap, heap1: Long2IntMap = new Long2IntOpenHashMap, heap2: Long2IntMap = new Long2IntOpenHashMap, heap3: Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage:
  override type Concrete = RuneStorage375

  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // With "m" absent the default true clears every map, so a read replaces state instead of
    // merging into it.
    if c.method_71433("m", true)
    then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear

    // A missing "c" gives -1, which never equals shift, so nothing is loaded.
    c.method_71425("c", -1) match
      case RuneStorage375.shift =>
        val cs = (0L until RuneStorage375.shift).map {i =>
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          // The identifier is looked up by the value v, not by i.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }

        for (i, k, v, p) <- cs do
          val t = class_2960.method_12829(p)
          // Text that fails to parse gives null and is skipped, leaving that key unchanged.
          Option(t).foreach: r =>
              contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // For example, {1->A, 2->A, 3->EmptyRune} becomes {A -> [1, 2]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // one numbered entry per palette rune: its id, unpacked positions and heap values
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("375" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Positions are read in the same order as for "h" and "d", so index j in all six arrays
      // describes one position.
      val (p1, p2) = v.map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map {case null => 0 case x: Int => x})
      c.method_71473("x" + i + "1", x1.toArray.map {case null => 0 case x: Int => x})
      c.method_71473("x" + i + "2", x2.toArray.map {case null => 0 case x: Int => x})
      c.method_71473("x" + i + "3", x3.toArray.map {case null => 0 case x: Int => x})

      i += 1

  final override given ComponentKey[Concrete] = RuneStorage375.key

private[mica] object RuneStorage375:
  /**
   * The number of indexed entries that readData expects.
   */
  val shift: RuneShift = 375
  given key: ComponentKey[RuneStorage375] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes375"), classOf[RuneStorage375])
