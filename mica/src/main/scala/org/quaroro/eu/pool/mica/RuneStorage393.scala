/*
 * Holds a map from long positions to runes, plus four int maps keyed by the same positions, as a
 * component registered under the mica runes393 id. Writing groups positions by rune and stores
 * each rune's identifier as a namespace and a path. It also splits each position into two halves
 * and writes the four int values as parallel arrays. Reading may clear all five maps first, then
 * restores runes only when the stored count equals 393.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_11372
import net.minecraft.class_2385
import net.minecraft.class_2960
import net.minecraft.class_1937
import net.minecraft.class_11368
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import collection.convert.ImplicitConversions.`map AsScala`
import Duck.mkMap

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}

private[mica] object RuneStorage393 {
  val shift: RuneShift.RuneShift = RuneShift(393)
  /**
   * getOrCreate returns one key per id, and the class's given override hands back this same key.
   */
  given key: ComponentKey[RuneStorage393] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes393"),
    classOf[RuneStorage393],
  )
}

private[mica] case class RuneStorage393(
  val world: class_1937,
  val contents: Long2ObjectMap[Rune] = mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage393

  override given ComponentKey[Concrete] = RuneStorage393.key

  override def readData(c: class_11368): Unit = {
    // The "m" flag defaults to true, so data without it also clears all five maps before anything
    // is read.
    if c.method_71433("m", true) then {contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()}
    // Only a stored count of 393 is matched; any other value, including the -1 default, reads
    // nothing.
    val entries = c.method_71425("c", -1) match {
      case RuneStorage393.shift => for {
        i <- 0L until RuneStorage393.shift
        k = c.method_71425(s"k$i", 0)
        v = c.method_71424(s"v$i", 0)
        p = c.method_71428(s"p$v", emptyRuneKey.toString())
      } yield (i, k, v, p)
      case _ => IndexedSeq.empty
    }

    for (i, k, v, p) <- entries do {
      val t = class_2960.method_12829(p)
      // Option skips entries whose stored text yields a null identifier, leaving those positions
      // unset.
      Option(t).foreach(r => contents(k) = summon[class_2385[Rune]].method_63535(r))
    }
  }

  override def writeData(c: class_11372): Unit = {
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    // i numbers palette entries, so all keys written for one rune share an index and their arrays
    // line up position by position.
    for (k, v) <- palette do {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"393$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Nulls become 0, so each array keeps the length of the position list.
      c.method_71473(s"x${i}0", x0.toArray.map(x => if (x eq null) 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if (x eq null) 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if (x eq null) 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if (x eq null) 0 else x))
      i += 1
    }
  }
}
