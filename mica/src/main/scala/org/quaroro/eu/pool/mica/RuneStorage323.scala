/*
 * Keeps a per-world map from long positions to runes, plus four parallel long-to-int maps, and
 * moves them to and from key/value data. Reading can clear all five maps first, then loads entries
 * only when the stored "c" value equals shift, looking up each rune by its parsed identifier.
 * Writing groups positions by rune into a palette and writes, for each entry, the rune's namespace
 * and path, the halves of its positions, and the four heap values as aligned arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions._

import it.unimi.dsi.fastutil.longs._
import net.minecraft.class_1937
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage323(world: class_1937,
                              contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                              heap0: Long2IntMap = new Long2IntOpenHashMap,
                              heap1: Long2IntMap = new Long2IntOpenHashMap,
                              heap2: Long2IntMap = new Long2IntOpenHashMap,
                              heap3: Long2IntMap = new Long2IntOpenHashMap)
    extends AbstractRuneStorage {
  import RuneStorage323.shift
  // Lookups of absent positions return EmptyRune instead of null.
  contents defaultReturnValue EmptyRune

  override type Concrete = RuneStorage323

  override def readData(c: class_11368): Unit = {
    // With "m" absent the default true applies, so every map is cleared; a stored false merges
    // into the current contents.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // any stored shift other than this storage's own is ignored
    c.method_71425("c", -1) match {
      // The backticks compare against the constant rather than bind a new name.
      case `shift` =>
        for {
          // Reads exactly shift indexed entries, k0 to k322; entry i's rune comes from key "p"
          // plus its v value.
          i <- 0L until `shift`
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        } {
          val t = class_2960.method_12829(p)
          // An identifier that fails to parse yields null, and that entry is skipped.
          if (t != null) {
            contents.put(k, byHavingRegistry[Rune].method_63535(t) : @annotation.nowarn("msg=deprecated"))
          }
        }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // one palette entry per rune, holding all of its positions and heap values
    val palette = contents.groupMap(_._2)(_._1).removed(EmptyRune)
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor[Rune].method_10221(k)
      // The key is shift's digits followed by the index, so the first entry uses "3230".
      c.method_71469(s"$shift$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Positions missing from a heap map read that map's default return value.
      val (p1, p2) = v.map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

  final override given ComponentKey[Concrete] = RuneStorage323.key
}

private[mica] object RuneStorage323 {
  val shift: RuneShift.RuneShift = 323
  final given key: ComponentKey[RuneStorage323] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes323"), classOf[RuneStorage323])
}
