/*
 * Keeps a map from long keys to Rune values, plus four long-to-int side maps, and moves them in
 * and out of the class_11368 and class_11372 data views. readData can clear every map first, and
 * loads entries only when the stored count equals RuneStorage256.shift. writeData groups keys by
 * rune, drops EmptyRune and writes one numbered group per rune. The companion supplies the
 * component key the class exposes as a given.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage256(world: class_1937, contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap(),
                                        ) extends AbstractRuneStorage:
  override type Concrete = RuneStorage256

  // Absent keys read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so without "m" all five maps are cleared; with false, loaded
    // entries merge over existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Any other count, including the -1 default, loads nothing.
    c.method_71425("c", -1L) match
      case RuneStorage256.shift =>
        (0L until RuneStorage256.shift).map { i =>
          val k = c.method_71425(s"k$i", 0L)
          val v = c.method_71424(s"v$i", 0)
          // The identifier is looked up by the value v, not by i; a missing one falls back to
          // emptyRuneKey's text.
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        }.foreach: (_, k, _, p) =>
          val t = class_2960.method_12829(p)
          // Text that method_12829 cannot parse yields null, and Option skips that entry.
          Option(t).foreach: r =>
            contents(k) = summon[class_2385[Rune]].method_63535(r)
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Inverting contents gives each rune its keys, e.g. {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"256$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // h and d are parallel arrays, so index j in each belongs to the same key.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // The side maps are read in v's order, keeping every x column aligned with h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0,x1)=p1.unzip
      val (x2,x3)=p2.unzip
      // a missing entry unboxes to 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      // Groups are numbered from 0 in palette iteration order.
      i += 1
    return

  final override lazy given ComponentKey[Concrete] = RuneStorage256.key

private[mica] object RuneStorage256:
  val shift: RuneShift.RuneShift = 256
  final lazy given key: ComponentKey[RuneStorage256] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes256"), classOf[RuneStorage256])
