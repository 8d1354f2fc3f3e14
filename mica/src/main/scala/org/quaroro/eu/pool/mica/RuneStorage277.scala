/*
 * Stores a map from long keys to runes (missing keys read as EmptyRune) alongside four long-to-int
 * maps, and exchanges them with storage. readData clears every map when the flag read under "m"
 * (default true) holds. It then fills contents only when the stored count "c" equals
 * RuneStorage277.shift. writeData groups keys by rune and writes each group's rune id, split keys
 * and matching heap values under a running index.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960

import scala.collection.convert.ImplicitConversions.*
import Duck._

private [mica] case class RuneStorage277(
    val world: class_1937,
    val contents: Long2ObjectMap[Rune] = mkMap(),
    val heap0: Long2IntMap = new Long2IntOpenHashMap(),
    val heap1: Long2IntMap = new Long2IntOpenHashMap(),
    val heap2: Long2IntMap = new Long2IntOpenHashMap(),
    val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {

  // Lookups of absent keys yield EmptyRune instead of null.
  contents defaultReturnValue EmptyRune

  override type Concrete = RuneStorage277

  override def readData(c: class_11368): Unit = {
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    (c.method_71425("c", -1L): @unchecked) match {
    // Only a count of 277 is handled; any other value reads nothing.
    case RuneStorage277.shift ⇒
      // All indices up to shift are read into a sequence before any entry is stored in contents.
      val entries = (0L until RuneStorage277.shift) map { i ⇒
        val k = c.method_71425("k" + i, 0L)
        val v = c.method_71424("v" + i, 0)
        val p = c.method_71428("p" + v, emptyRuneKey.toString())
        (i, k, v, p)
      }
      entries foreach {
      case (i, k, v, p) ⇒
        val t = class_2960.method_12829(p)
        // When the parsed id is null, Option skips the assignment, so that key keeps reading as
        // EmptyRune.
        Option(t) foreach { r ⇒ contents(k) = byHavingRegistry[Rune].method_63535(r) }
      }
    case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // Inverts contents into rune to keys; for example {1→A, 2→A, 3→EmptyRune} becomes {A→[1, 2]}
    // once EmptyRune is removed.
    val p = this.contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    p foreach {
    case (k, v) ⇒
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)

      /* write the rune's id as namespace and path */
      c.method_71469(s"277${i}", ns.method_12836())
      c.method_71469(s"p${i}", ns.method_12832())

      // Each long key is split by unpackLong into a pair, written as the parallel arrays h and d.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)

      // Heap values follow the same key order, so index j of each x array lines up with index j of
      // h and d.
      val (p1, p2) = v.map(x ⇒ ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }

  }

  override given ComponentKey[Concrete] = RuneStorage277.key
}
private [mica] object RuneStorage277 {

  val shift: RuneShift.RuneShift = RuneShift(277)

  // Registers under the id mica:runes277 and is supplied wherever ComponentKey[RuneStorage277] is
  // summoned.
  given key: ComponentKey[RuneStorage277] = ComponentRegistry
    .getOrCreate(class_2960.method_60655("mica", "runes277"),
                 classOf[RuneStorage277])
}
