/*
 * Keeps a world's map from long keys to Rune values, plus four long-to-int side maps, and moves
 * them to and from the c objects passed to readData and writeData. writeData groups keys by Rune,
 * leaves out EmptyRune, and writes arrays for each group under a running index. readData may first
 * clear all five maps, then refills only contents. The companion object supplies the component
 * key, registered under "mica"/"runes601", and the shift value that readData compares against.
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

private[mica] case class RuneStorage601(world: class_1937,
                                        contents: Long2ObjectMap[Rune] = mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage:

  // Looking up a key with no entry in contents gives EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage601

  final override given ComponentKey[Concrete] = RuneStorage601.key

  override def readData(c: class_11368): Unit = {
    // With "m" true, or with the default true, all five maps are emptied first, so the load
    // replaces what was held before instead of merging into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Entries load only when the "c" value equals shift. The -1 fallback, or any other value,
    // leaves the maps as they were after the optional clear.
    c.method_71425("c", -1L) match {
      case RuneStorage601.shift =>
        for {i <- 0L until RuneStorage601.shift
             k = c.method_71425("k" + i, 0L)
             v = c.method_71424("v" + i, 0)
             p = c.method_71428("p" + v, emptyRuneKey.toString)
             } {
          val t = class_2960.method_12829(p)
          // When method_12829 returns null for p, that key is skipped and keeps its earlier or
          // default value.
          if t ne null then
            contents(k) = byHavingRegistry[Rune].method_63535(t)
        }
      case _ => ()
    }
  }


  override def writeData(c: class_11372): Unit = {
    // This turns contents into Rune → keys. For example, {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]},
    // and each group is written under its own index i.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i: Int = 0
    palette.foreach((k, v) => {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"601$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // unpackLong splits each key into a pair, so the h and d arrays follow v's order.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Positions are walked in the same order as v, so entry n of each x array lines up with
      // entry n of the h and d arrays. A position missing from a heap map reads as 0, the fastutil
      // default.
      // the four heap values are stored as separate int arrays
      val (p1, p2) = (for j <- v yield ((heap0(j), heap1(j)), (heap2(j), heap3(j)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(x => x.asInstanceOf[Int]))
      i += 1
    })
  }

private[mica] object RuneStorage601:
  val shift: RuneShift.RuneShift = RuneShift(601)

  final given key: ComponentKey[RuneStorage601] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes601"), classOf[RuneStorage601])
