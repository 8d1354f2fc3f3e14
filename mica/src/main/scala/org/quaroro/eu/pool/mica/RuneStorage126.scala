/*
 * Keeps a map from packed long keys to runes, plus four long-to-int maps, as a component and moves
 * them to and from stored data. readData can clear every map first, and then fills runes only when
 * the stored marker equals the shift value. writeData groups the keys by rune, and for each rune
 * writes its identifier, the unpacked keys and the four int maps' values for those keys.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Duck.*
import org.quaroro.eu.pool.mica.RuneShift.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.jdk.CollectionConverters.*
import scala.language.adhocExtensions

/** an implementation capable of storing 126 runes.
  */
private[mica] case class RuneStorage126(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage126
  override given ComponentKey[Concrete] = RuneStorage126.key
  // Absent keys read as EmptyRune instead of null, so lookups need no null check.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit = {
    // If the flag is stored as false, nothing is cleared and the entries read below are merged
    // into what is already held.
    if c.method_71433("m", true) then {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // A missing marker reads as -1, which does not match shift, so the maps stay as they are.
    c.method_71425("c", -1L) match {
      case RuneStorage126.shift =>
        for
          i <- 0L until RuneStorage126.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          // Each entry's name is looked up through its stored int v, so several entries can share
          // one name.
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do
          val t = class_2960.method_12829(p)
          // Names that do not parse are skipped.
          if t != null then
            contents.asScala(k) = byHavingRegistry[Rune].method_63535(t)
      case _ =>
    }
  }

  override def writeData(c: class_11372): Unit = {
    // If keys 1 and 2 both hold rune A, the result contains A -> {1, 2}. EmptyRune's group is
    // dropped.
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) do {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"126$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      val (h, l) = v.map(_.unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p_1, p_2) =
        // These values are built from v in the same order as the h and d arrays, so each index
        // refers to one key.
        v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p_1.unzip
      val (x2, x3) = p_2.unzip
      // missing heap entries are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(x => x.asInstanceOf[Int]))
      i += 1
    }
  }

private[mica] object RuneStorage126:
  /**
   * readData uses this value both as the marker it expects and as the number of entries it reads.
   */
  val shift: RuneShift = RuneShift(126)

  given key: ComponentKey[RuneStorage126] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes126"),
      classOf[RuneStorage126]
    )
