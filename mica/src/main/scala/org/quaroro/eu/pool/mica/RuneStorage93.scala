/*
 * Keeps a world's runes keyed by packed long values, alongside four long-to-int tables, and moves
 * them to and from saved component data. readData may first clear all five maps, then loads
 * entries only when the stored count field equals the companion's shift. writeData groups
 * positions by rune and writes one indexed block of arrays per rune. The companion registers the
 * component key that the given instance exposes.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions._
import Duck._

import net.minecraft.class_1937
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.{ Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap }

private[mica] case class RuneStorage93(
  world: class_1937,
  contents: Long2ObjectMap[Rune]=mkMap[Rune](),
  heap0: Long2IntMap=new Long2IntOpenHashMap,
  heap1: Long2IntMap=new Long2IntOpenHashMap,
  heap2: Long2IntMap=new Long2IntOpenHashMap,
  heap3: Long2IntMap=new Long2IntOpenHashMap,
) extends AbstractRuneStorage {
  // Lookups of absent keys yield EmptyRune instead of null, so writeData drops that group.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage93

  override def readData(c: class_11368) = {
    // The flag defaults to true, so an absent flag also wipes every map before loading.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    c.method_71425("c", -1) match {
      // Runs for exactly 93 slots; slot 0 reads k0 and v0, then p followed by v0's value.
      case RuneStorage93.shift => (0L until RuneStorage93.shift).map { i =>
        val k = c.method_71425(s"k$i", 0L)
        val v = c.method_71424(s"v$i", 0)
        val p = c.method_71428(s"p$v", emptyRuneKey.toString)
        (i, k, v, p)
      }.foreach {
        // An identifier that fails to parse gives null, so that slot is skipped.
        case (i, k, v, p) => Option(class_2960.method_12829(p)).foreach { r =>
          contents.update(k, byHavingRegistry[Rune].method_63535(r))
        }
      }
      case _ => ()
    }
  }

  override def writeData(c: class_11372) = {
    // Two keys holding the same rune collapse into one entry listing both keys.
    val palette:Map[Rune, scala.collection.mutable.Iterable[java.lang.Long]] = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"93$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // The unpacked key pairs land in matching positions of the h and d arrays.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing entries come back as null and are stored as 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      // Indices run densely from 0, one per non-empty rune.
      i += 1
    }
  }

  override final lazy given ComponentKey[Concrete] = RuneStorage93.key
}

private[mica] object RuneStorage93 {
  val shift: RuneShift.RuneShift = 93

  /**
   * Obtains the shared key for the mica:runes93 identifier.
   */
  given key: ComponentKey[RuneStorage93] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes93"), classOf[RuneStorage93])
}
