/*
 * Keeps a per-world component that maps long keys to Rune values, alongside four long-to-int side
 * maps registered under the mica runes178 component key. readData may first clear all five maps.
 * It then fills contents from numbered entries, but only when the count entry equals shift.
 * writeData groups contents by rune. For each distinct non-empty rune it writes the rune's
 * identifier parts, the unpacked halves of its keys, and the four side-map values for those keys.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_1937
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.class_2385
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372

private[mica] object RuneStorage178 {

  /**
   * Both the count that readData requires and the number of indices it reads, 0 until 178.
   */
  val shift:RuneShift = 178

  final given key: ComponentKey[RuneStorage178] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes178"), classOf[RuneStorage178])
}

private[mica] case class RuneStorage178(
  world:class_1937, contents:Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0:Long2IntMap = new Long2IntOpenHashMap(),
  heap1:Long2IntMap = new Long2IntOpenHashMap(),
  heap2:Long2IntMap = new Long2IntOpenHashMap(),
  heap3:Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {

  // Absent keys look up as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage178

  override final given ComponentKey[Concrete] = RuneStorage178.key

  override def readData(c: class_11368): Unit = {
    // The flag defaults to true, so when it is missing all five maps are cleared rather than
    // merged into.
    if(c.method_71433("m", true)) {
      contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    }
    // Only a count of exactly 178 is handled; any other value reads nothing.
    c.method_71425("c", -1) match {
      case RuneStorage178.shift =>
        0L.until(RuneStorage178.shift).map {
          i =>
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
        }.foreach {
          case (i, k, v, p) =>
            val t = class_2960.method_12829(p)
            // A string that fails to parse yields null and is skipped, which leaves that key
            // unchanged.
            if(t != null) {
              contents(k) = summon[class_2385[Rune]].method_63535(t)
            }
        }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // Inverts contents into rune to keys and drops EmptyRune, so {1->A, 2->A, 3->EmptyRune} gives
    // {A -> [1, 2]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach {
      case (k, v) =>
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469("178" + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())
        // h and d stay index-aligned with v, so position j in each array describes the same key.
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        // Missing keys take each side map's default return value, and the order of v is kept
        // across all four arrays.
        val (p1, p2) = v.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1
        ()
    }
  }
}
