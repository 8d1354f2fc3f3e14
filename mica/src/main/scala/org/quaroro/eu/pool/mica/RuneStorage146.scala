/*
 * Keeps runes per packed long position in a world, with four int maps keyed the same way, and
 * saves or loads them through the component's view classes. Loading may first wipe all five maps,
 * then fills runes from numbered entries; saving groups positions by rune and writes one block of
 * arrays per rune.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import net.minecraft.class_2960
import net.minecraft.class_11368, net.minecraft.class_11372
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap}, it.unimi.dsi.fastutil.longs.{Long2IntOpenHashMap => Long2IntHashMap}
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage146 (
  world: class_1937, 
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](), 
  heap0: Long2IntMap = Long2IntHashMap(), 
  heap1: Long2IntMap = Long2IntHashMap(), 
  heap2: Long2IntMap = Long2IntHashMap(), 
  heap3: Long2IntMap = Long2IntHashMap(),
) extends AbstractRuneStorage {
  // Lookups of absent positions yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage146

  override given ComponentKey[Concrete] = RuneStorage146.key

  override def readData(c: class_11368): Unit = {
    // The flag defaults to true, so data without it also clears everything; false keeps existing
    // entries and merges loaded runes over them.
    if (c.method_71433("m", true)) {
      this.contents.clear
      this.heap0.clear
      this.heap1.clear
      this.heap2.clear
      this.heap3.clear
    }

    // Entries load only when the stored count equals shift (146); a missing count reads as -1 and
    // nothing is loaded.
    c.method_71425("c", -1L) match {
      case RuneStorage146.shift =>
        for (
          i <- 0L until RuneStorage146.shift;
          k = c.method_71425("k" + i, 0L);
          v = c.method_71424("v" + i, 0);
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        ) {
          val t = class_2960.method_12829(p)
          // Ids that fail to parse come back null and are skipped, leaving that position as it
          // was.
          if (t != null)
            this.contents(k) = byHavingRegistry[Rune].method_63535(t)
        }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {

    // Inverts the map into rune to positions, e.g. {5 -> A, 9 -> A, 7 -> EmptyRune} becomes {A ->
    // [5, 9]}; EmptyRune is dropped so placeholder positions are not saved.
    val palette = this.contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("146" + i.toString, ns.method_12836)
      c.method_71469("p" + i.toString, ns.method_12832)
      // Each packed position is split into two ints, stored as separate arrays.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i.toString, h.toArray)
      c.method_71473("d" + i.toString, l.toArray)
      val (p1, p2) = v.map(x => ((this.heap0(x), this.heap1(x)), (this.heap2(x), this.heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Missing heap values are written as 0.
      c.method_71473("x" + i.toString + "0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i.toString + "1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i.toString + "2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i.toString + "3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
      i += 1
    }
  }
}

private[mica] object RuneStorage146 {
  import RuneShift.given
  val shift: RuneShift.RuneShift = 146

  /**
   * Resolved under the id mica:runes146 and handed to each storage through its given key.
   */
  given key: ComponentKey[RuneStorage146] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes146"),
    classOf[RuneStorage146]
  )
}
