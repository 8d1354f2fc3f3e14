/*
 * Keeps a per-world map from long keys to Rune values, plus four long-to-int side tables, and
 * moves them to and from saved views. readData may clear all five maps, then reads 119 numbered
 * entries and resolves each through the Rune registry. writeData groups keys by Rune and writes
 * one numbered group per Rune.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Duck.mkMap
import RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.jdk.CollectionConverters.*

private[mica] case class RuneStorage119(
    val world: World,
    val contents: Long2ObjectMap[Rune] = mkMap[Rune](),
    val heap0: Long2IntMap = new Long2IntOpenHashMap(),
    val heap1: Long2IntMap = new Long2IntOpenHashMap(),
    val heap2: Long2IntMap = new Long2IntOpenHashMap(),
    val heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage() {
  import RuneStorage119.key

  override type Concrete = RuneStorage119

  final override given ComponentKey[Concrete] = key

  // Lookups of absent keys yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // When flag "m" is set or absent, all five maps are emptied first; otherwise loaded entries
    // merge into existing ones.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Only a count of 119 is handled; any other value reads nothing.
    c.method_71425("c", -1) match {
      case RuneStorage119.shift =>
        for {
          i <- 0L until RuneStorage119.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          // The identifier string is looked up by the value index v, not by i; a null Identifier
          // skips the entry.
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          t = Identifier.method_12829(p)
          if t != null
        } {
          contents.put(k, byHavingRegistry[Rune].method_63535(t))
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Example: keys 5 and 9 both mapping to rune A give A -> (5, 9); keys mapped to EmptyRune are
    // dropped.
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    palette.iterator.zipWithIndex.foreach({ case ((k, v), i) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("119" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // Each key is split by unpackLong into two parts, kept in parallel arrays in the same order
      // as v.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing values are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
    })
  }
}
private[mica] object RuneStorage119 {
  /**
   * Equals 119, the only count readData accepts and the number of entries it reads.
   */
  val shift: RuneShift = 24 + 95
  final given key: ComponentKey[RuneStorage119] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes119"), classOf[RuneStorage119])
}
