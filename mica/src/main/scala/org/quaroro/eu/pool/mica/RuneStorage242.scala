/*
 * Holds a mapping from long keys to Rune values, plus four long-to-int maps, and moves it to and
 * from keyed entries. readData can clear all five maps first, then loads entries only when the
 * stored count matches the shift value, resolving each stored identifier through the Rune
 * registry. writeData groups keys by their Rune, drops EmptyRune, and writes each group's
 * identifier, split keys and heap values as parallel arrays. The component key is registered under
 * "mica" with a path built from the shift.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Duck.mkMap

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_1937
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2385
import net.minecraft.class_2960
import scala.collection.convert.ImplicitConversions.given
import org.quaroro.eu.pool.mica.AbstractRuneStorage

private[mica] case class RuneStorage242(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {

  override type Concrete = RuneStorage242

  // Looking up an absent key in contents yields EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit = {
    // An absent "m" defaults to true, so a read replaces the contents unless "m" is explicitly
    // false, in which case entries merge into the existing maps.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    val size: Long = c.method_71425("c", -1)
    size.match {
      // Only a count equal to the shift value is read. Any other count, including the -1 default
      // when "c" is absent, reads nothing.
      case RuneStorage242.shift =>
        (0L until size)
          .map { i =>
           val k = c.method_71425("k"+i, 0)
           val v = c.method_71424("v"+i, 0)
           val p = c.method_71428("p"+v, emptyRuneKey.toString)
           (i, k, v, p)
          }
          .foreach { (i, k, v, p) =>
            val t = class_2960.method_12829(p)
            // If the identifier does not parse, Option skips the entry; a repeated k overwrites
            // the earlier value.
            Option(t).foreach(r => contents(k) = summon[class_2385[Rune]].method_63535(r))
          }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // Inverts contents into Rune -> keys, so {1->A, 2->A, 3->EmptyRune} becomes {A->[1,2]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(RuneStorage242.shift + "" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)

      val (h, l) = v.map(_.unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // The four heap values are gathered in v's order, so position j in every array belongs to
      // the same key.
      val (p1, p2) = v.map(x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      ).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage242.key
}

private[mica] object RuneStorage242:
  val shift: RuneShift.RuneShift = RuneShift(242)

  /**
   * Created lazily on first use; the same id maps to one registration.
   */
  final lazy given key: ComponentKey[RuneStorage242] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes" + shift),
    classOf[RuneStorage242]
  )
