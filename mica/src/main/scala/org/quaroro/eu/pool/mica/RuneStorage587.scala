/** the class of concrete storages which practically implements the pieces of logic associated with the level of storage
 scale 587
*/
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import scala.collection.convert.ImplicitConversions.*

/**
 * Holds a world's runes keyed by long positions, plus four long-to-int side maps, and moves them
 * through component read and write calls. readData can clear all five maps, then reloads runes
 * only when the value under "c" equals shift. Each identifier is resolved through the rune
 * registry. writeData groups positions by rune, drops empty runes, and writes each group's
 * identifier parts, split positions and side-map values under indexed keys.
 */
private[mica] case class RuneStorage587(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage587

  override given ComponentKey[Concrete] = RuneStorage587.key

  // Absent positions read as EmptyRune rather than null, and writeData subtracts that value so it
  // is never written.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit = {
    // When the boolean under "m" is true, all five maps are emptied, so loaded data replaces the
    // old contents instead of merging with them.
    if c.method_71433("m", true) then
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()
    (c.method_71425("c", -1): @unchecked) match {
      case RuneStorage587.shift =>
        val config: Iterable[(Long, Long, Int, String)] =
          for i <- 0L until RuneStorage587.shift yield {
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)
            // The identifier is looked up by v, not by i, so several entries can share one
            // identifier.
            val p = c.method_71428("p" + v, emptyRuneKey.toString())
            (i, k, v, p)
          }
        for (i, k, v, p) <- config do
          val t = class_2960.method_12829(p)
          // unparsable ids are skipped
          Option(t).foreach { r =>
            // A later entry with the same k overwrites an earlier one.
            this.contents.update(k, byHavingRegistry[Rune].method_63535(r))
          }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // positions grouped by the rune stored there, empty runes left out
    val palette: Map[Rune, scala.collection.mutable.Iterable[java.lang.Long]] = contents.groupMap(_._2)(_._1) - EmptyRune
    // i gives each group one shared suffix, so the second group writes "p1", "h1", "d1" and "x10"
    // to "x13".
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("587" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // Values are gathered in the same order as v, so index j of every array belongs to the same
      // position.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

}
private[mica] object RuneStorage587 {
  val shift: RuneShift.RuneShift = 587
  given key: ComponentKey[RuneStorage587] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes587"),
    classOf[RuneStorage587]
  )
}
