/*
 * Keeps a per-world map from packed long positions to Rune values, plus four long-to-int maps
 * keyed the same way, registered as the "mica"/"runes535" component. readData can first clear all
 * five maps, then loads entries only when the stored "c" value equals shift, resolving each
 * identifier through the rune registry into contents. writeData groups positions by rune and
 * writes one indexed block per rune, holding its identifier parts, the split positions and the
 * four side-map values for each position.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions._

private[mica] case class RuneStorage535(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage {

  // Absent keys read back as EmptyRune rather than null, which is why writeData can drop that
  // palette entry to skip unset cells.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage535

  final override given ComponentKey[Concrete] = RuneStorage535.key

  override def readData(c: ReadView): Unit = {

    // With the flag unset or true, all five maps are emptied so the read replaces the old state
    // rather than merging into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    c.method_71425("c", -1L) match {
      case RuneStorage535.shift =>
        (0L until RuneStorage535.shift)
          .map { i =>
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          }
          .foreach {
            case (i, k, v, p) => {
              val t = Identifier.method_12829(p)
              // Option drops a null identifier, so that key keeps its prior rune, or EmptyRune if
              // it had none.
              Option(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
            }
          }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {

    // one palette entry per distinct rune, holding the packed positions of every cell with that rune
    val palette = contents
      .groupMap(_._2)(_._1)
      .-(EmptyRune)

    // Gives each palette entry its own key suffix, in the map's iteration order.
    var i = 0

    palette.foreach { (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"535$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      val (h, l) = v.map(unpackLong).unzip

      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Missing keys in the side maps read as the fastutil default 0, so a position absent from
      // heap2 writes 0 into its x{i}2 array.
      val (p1, p2) = v
        .map(x => ((heap0.apply(x), heap1.apply(x)), (heap2.apply(x), heap3.apply(x))))
        .unzip

      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
}

private[mica] object RuneStorage535 {

  val shift: RuneShift.RuneShift = RuneShift(535)
  final given key: ComponentKey[RuneStorage535] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes535"), classOf[RuneStorage535])

}
