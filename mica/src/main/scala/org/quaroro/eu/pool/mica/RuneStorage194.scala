/*
 * Keeps a per-world map from long keys to Rune values and four long-to-int side tables, registered
 * as a component. readData can clear all five maps, then reads indexed key, id and rune-name
 * entries into contents, but only when the stored "c" value matches shift. writeData groups keys
 * by rune into a palette without EmptyRune and writes each entry's name, split keys and heap
 * values under its palette index.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage194(world: World,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap,
                                        heap1: Long2IntMap = new Long2IntOpenHashMap,
                                        heap2: Long2IntMap = new Long2IntOpenHashMap,
                                        heap3: Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage {
  import RuneStorage194.{*, given}

  // Lookups of absent keys yield EmptyRune, which writeData then drops from the palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage194

  final override given ComponentKey[Concrete] = key

  override def readData(c: ReadView) =
    // The flag defaults to true, so data without "m" replaces the existing state instead of
    // merging into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    c.method_71425("c", -1) match
      case RuneStorage194.shift =>
        for (i, k, v, p) <- 0L until RuneStorage194.shift map { i =>
          val k = c.method_71425(s"k$i", 0L)
          val v = c.method_71424(s"v$i", 0)
          // The rune name is looked up by the v value just read, not by the loop index.
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        } do
          // unparseable ids are skipped
          Option(Identifier.method_12829(p)).foreach { r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
      case _ => ()

  override def writeData(c: WriteView) =
    // For example, contents {1->A, 2->A, 3->EmptyRune} gives the palette {A -> [1, 2]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"194$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      // Every array written for index i follows the same order of v, so position j in h, d and the
      // x arrays describes one key.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map[Int](x => if (x eq null) 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map[Int](x => if (x eq null) 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map[Int](x => if (x eq null) 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map[Int](x => if (x eq null) 0 else x))
      i += 1
}

private[mica] object RuneStorage194 {
  val shift: RuneShift.RuneShift = RuneShift(194)

  final given key: ComponentKey[RuneStorage194] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes194"), classOf[RuneStorage194])
}
