/*
 * Holds a world, a map from long keys to runes and four long-to-int side maps, and moves them to
 * and from a key-value data record. Reading may clear all five maps, then reads slots 0 to 696
 * only when the record's "c" long equals the companion's shift. Writing groups keys by rune, drops
 * the empty rune and writes one numbered block per rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

import Duck.*
import RuneShift.*

private[mica] case class RuneStorage697(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage697
  // Lookups of absent keys yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  final override given ComponentKey[Concrete] = RuneStorage697.key

  override def readData(c: class_11368) = {
    // The "m" flag defaults to true, so a record without it replaces the current contents instead
    // of merging into them.
    if (c.method_71433("m", true))
      List(contents, heap0, heap1, heap2, heap3) foreach { _.clear() }
    // The stored "c" value has to match this storage's shift.
    c.method_71425("c", -1L) match {
      case RuneStorage697.shift =>
        (0L until RuneStorage697.shift)
          .map { readEntry(c, _) }
          .foreach { case (_, k, _, p) => readRune(k, p) }
      case _ => ()
    }
  }

  override def writeData(c: class_11372) = {
    // Inverts contents into rune to keys, e.g. {1->A, 2->A, 3->B} gives A->[1,2], B->[3]; keys
    // holding EmptyRune are dropped so they are never written.
    val palette =
      contents
      .groupMap { _._2 } { _._1 }
      .-(EmptyRune)
    var i = 0
    palette foreach { case (k, v) =>
      writeEntry(c, i, k, v)
      i += 1
    }
  }

  /**
   * The identifier is looked up under "p" plus the palette index v, not plus i, and falls back to
   * the empty rune's identifier.
   */
  private def readEntry(c: class_11368, i: Long) = {
    val k = c.method_71425("k" + i, 0L)
    val v = c.method_71424("v" + i, 0)
    val p = c.method_71428("p" + v, emptyRuneKey.toString)
    Tuple4(i, k, v, p)
  }

  private def readRune(k: Long, p: String) =
    val t = class_2960.method_12829(p)
    // A null parse result is skipped, leaving the entry for k unchanged.
    Option(t).foreach { r =>
      contents.update(k, byHavingRegistry[Rune].method_63535(r))
    }

  private def writeEntry(c: class_11372, i: Int, k: Rune, v: Iterable[java.lang.Long]) = {
    val ns: class_2960 = registryFor(byHavingRegistry[Rune]).method_10221(k)
    c.method_71469("697" + i, ns.method_12836())
    c.method_71469("p"   + i, ns.method_12832())
    // Each key is split into two parts written as parallel arrays in v's order.
    val (h, l) = v.map(unpackLong(_)).unzip
    c.method_71473("h" + i, h.toArray)
    c.method_71473("d" + i, l.toArray)
    // Values are gathered per key in v's order, so index j of every "x" array matches index j of
    // "h" and "d".
    val (p1, p2) = v.map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
    val (x0, x1) = p1.unzip
    val (x2, x3) = p2.unzip
    // Missing heap entries come back as null and are written as 0.
    c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
    c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
    c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
    c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
  }

private[mica] object RuneStorage697:
  val shift: RuneShift = 697
  final given key: ComponentKey[RuneStorage697] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes697"), classOf[RuneStorage697])
// end RuneStorage697
