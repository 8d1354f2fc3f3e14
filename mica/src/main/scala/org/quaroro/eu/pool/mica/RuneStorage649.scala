/*
 * Keeps, per world, a map from packed long positions to runes plus four long-to-int side maps, and
 * registers itself as a component under the key in its companion. readData may first clear all
 * five maps, then fills contents only when the stored count "c" equals the shift. writeData groups
 * positions by rune into a palette and writes one numbered set of entries for each rune.
 */
package org.quaroro.eu.pool.mica

import AAA_Macros.{byHavingRegistry, registryFor}
import Duck.mkMap
import RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960.method_60655
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry.getOrCreate

import scala.collection.convert.ImplicitConversions.`map AsScala`

private[mica] object RuneStorage649 {
  val shift: RuneShift = 649
  /**
   * The component id is built from the shift, giving path "runes649" under namespace "mica".
   */
  given key: ComponentKey[RuneStorage649] = getOrCreate(method_60655("mica", s"runes$shift"), classOf[RuneStorage649])
}
private[mica] case class RuneStorage649(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage649
  // Absent keys read as EmptyRune instead of null, and writeData drops that rune's group, so
  // entries holding it are never written.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: ReadView): Unit = {
    // Clearing is the default when "m" is absent, so a read replaces the state instead of merging
    // into it.
    if (c.method_71433("m", true)) {
      contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    }
    c.method_71425("c", -1) match {
      case RuneStorage649.shift => (
        for {
          // Only k and p are used: v only picks which p entry names the rune.
          i <- 0L until RuneStorage649.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        } yield {
          (i, k, v, p)
        }
      ).foreach((_,k,_,p) => {
        for (r <- Option(Identifier.method_12829(p)))
          contents(k) = byHavingRegistry.method_63535(r)
      })
      case _ => ()
    }
  }
  override def writeData(c: WriteView): Unit = {
    // For example, keys 5 and 9 holding rune A and key 7 holding rune B give A -> (5, 9) and B ->
    // (7); the suffix i follows the map's iteration order.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    palette.foreach((k, v) => {
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469(s"${RuneStorage649.shift}$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Each position's four side-map values become four parallel arrays, aligned index by index
      // with h and d.
      val (p1, p2) =v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries come back as null and are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    })
  }
  final override given ComponentKey[Concrete] = RuneStorage649.key
}
