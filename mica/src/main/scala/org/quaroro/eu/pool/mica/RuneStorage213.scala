/*
 * Keeps a per-world map from packed long keys to runes, with four parallel long-to-int maps, and
 * moves them in and out of saved data. Reading can first clear all five maps, then loads slots
 * only when the stored count equals 213. Writing groups keys by rune and emits one numbered group
 * per distinct non-empty rune.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.AAA_Macros.{byHavingRegistry, registryFor}
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.`map AsScala`

private[mica] case class RuneStorage213(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage {

  override type Concrete = RuneStorage213

  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit = {
    if (c.method_71433("m", true)) { // support merging, but replace by default
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any count other than 213, including the -1 default when the entry is absent, loads nothing.
    c.method_71425("c", -1) match {
      case RuneStorage213.shift =>
        for {
          i <- 0L until RuneStorage213.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        } {
          // An identifier that does not parse comes back as null, so Option skips that slot
          // instead of storing it.
          val t = class_2960.method_12829(p)
          Option(t)
            .foreach { r =>
              contents(k) = byHavingRegistry.method_63535(r)
            }
        }
      case _ =>
    }
  }

  override def writeData(c: class_11372): Unit = {
    val palette = contents
      .groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette
      .foreach {
        case (k, v) =>
          val ns = registryFor[Rune].method_10221(k)
          c.method_71469("213" + i, ns.method_12836)
          c.method_71469("p" + i, ns.method_12832)
          // Each key is split by unpackLong into two halves, stored as parallel h and d arrays in
          // key order.
          val (h, l) = v.map(unpackLong).unzip
          c.method_71473("h" + i, h.toArray)
          c.method_71473("d" + i, l.toArray)
          val (p1, p2) = v.map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
          val (x0, x1) = p1.unzip
          val (x2, x3) = p2.unzip
          // missing entries come back as null and are written as 0
          c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
          c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
          c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
          c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
          i += 1
      }
  }

  override given ComponentKey[Concrete] = RuneStorage213.key

}

private[mica] object RuneStorage213 {
  val shift: RuneShift = 213

  /**
   * The key is created on first access and registered under mica:runes213.
   */
  lazy given key: ComponentKey[RuneStorage213] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes213"), classOf[RuneStorage213])
}
