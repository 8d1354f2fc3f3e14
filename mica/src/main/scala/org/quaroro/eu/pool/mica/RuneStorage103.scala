/*
 * Stores a world's runes as a long-keyed map plus four long-to-int side tables, registered under
 * the companion's component key. Reading may clear everything, then loads key/index pairs only
 * when "c" equals the shift. Writing groups keys by rune and stores, for each rune, its identifier
 * parts, the unpacked keys and the side-table values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage103 {
  val shift: RuneShift = RuneShift(103)

  given key: ComponentKey[RuneStorage103] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes103"), classOf[RuneStorage103])
}

private[mica] case class RuneStorage103
(world: World, contents: Long2ObjectMap[Rune] = Duck.mkMap(),
 heap0: Long2IntMap = new Long2IntOpenHashMap, heap1: Long2IntMap = new Long2IntOpenHashMap,
 heap2: Long2IntMap = new Long2IntOpenHashMap, heap3: Long2IntMap = new Long2IntOpenHashMap)
  extends AbstractRuneStorage {
  // Absent keys read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage103

  final override given ComponentKey[Concrete] = RuneStorage103.key

  override def readData(c: ReadView): Unit = {
    // Clearing comes before the "c" check, so a mismatched count still leaves the storage empty.
    if (c.method_71433("m", true)) Seq(contents, heap0, heap1, heap2, heap3).foreach(_.clear())
    c.method_71425("c", -1L) match {
      case RuneStorage103.shift =>
        // Index "v"+i selects the string "p"+v, so several keys can share one identifier.
        for {i <- 0L until RuneStorage103.shift
             k = c.method_71425("k" + i, 0L)
             v = c.method_71424("v" + i, 0)
             p = c.method_71428("p" + v, emptyRuneKey.toString)
        } {
          // Unparseable strings give null and are skipped, leaving that key unchanged.
          Option(class_2960.method_12829(p)).foreach(r =>
            contents(k) = byHavingRegistry.method_63535(r))
        }
      case _ =>
    }
  }
  override def writeData(c: WriteView): Unit = {
    // Example: {5->A, 9->A, 7->B} becomes A->[5,9], B->[7].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    // Index i follows the palette's iteration order.
    palette.foreach {
      case (k, v) =>
        val ns = registryFor(byHavingRegistry).method_10221(k)
        c.method_71469("103" + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        // Values follow key order, so position j in every x array belongs to the j-th key.
        val (p1, p2) = v.map(x =>
          (heap0(x), heap1(x)) -> (heap2(x), heap3(x))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // missing (null) heap values are written as 0
        c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1
    }
  }
}
