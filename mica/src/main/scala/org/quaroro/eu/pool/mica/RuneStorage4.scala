/*
 * Keeps a per-world component that maps packed long positions to runes, plus four long-to-int maps
 * keyed by the same positions, and saves or loads it through the game's read and write views.
 * readData may clear all five maps, then loads runes only when the "c" tag equals the companion's
 * shift. writeData groups positions by rune into a numbered palette and writes each entry's rune
 * id, position halves and four heap values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage4(
                                       world: World,
                                       contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
                                       heap0: Long2IntMap = Long2IntOpenHashMap(),
                                       heap1: Long2IntMap = Long2IntOpenHashMap(),
                                       heap2: Long2IntMap = Long2IntOpenHashMap(),
                                       heap3: Long2IntMap = Long2IntOpenHashMap(),
                                     ) extends AbstractRuneStorage {
  override type Concrete = RuneStorage4
  // Absent positions read as EmptyRune, which writeData drops from its palette, so unset and empty
  // slots are saved the same way.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // A missing "m" defaults to true, so a plain read replaces all five maps instead of merging
    // into them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // only the 4-heap layout is accepted; anything else is ignored
    c.method_71425("c", -1) match {
      case RuneStorage4.shift =>
        val ns = (0L until RuneStorage4.shift).map { i =>
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          (i, k, v, c.method_71428("p" + v, emptyRuneKey.toString))
        }
        ns.foreach((i, k, v, p) =>
          Option(class_2960.method_12829(p)).foreach(x => contents.update(k, byHavingRegistry[Rune].method_63535(x)))
        )
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // For example, {a->R, b->R, c->EmptyRune} becomes R->[a, b], and the entry numbers follow this
    // map's iteration order.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("4" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // A position missing from a heap yields that map's default return value, so each x array
      // stays the same length as the h and d arrays.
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

  final override given ComponentKey[Concrete] = RuneStorage4.key
}

private[mica] object RuneStorage4 {
  val shift = 4: RuneShift.RuneShift

  given key: ComponentKey[RuneStorage4] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes4"), classOf[RuneStorage4])
}
