/*
 * Keeps a per-world map from long position keys to runes, alongside four long-to-int tables, as a
 * registered component that is saved and loaded through views. readData may first clear every map,
 * then fills contents from 40 numbered entries. writeData groups positions by rune and writes, for
 * each group, the rune's identifier, the positions split into two int arrays, and the four table
 * values for each position, all in matching order.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage40
(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Absent positions then read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage40

  override def readData(c: ReadView): Unit = {
    if (c.method_71433("m", true)) {
      contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    }
    // Only a count of exactly 40 is matched; any other value, including the -1 default, reads
    // nothing.
    c.method_71425("c", -1L) match
      case RuneStorage40.shift =>
        // Each entry's identifier is found through its "v" index, so several entries can share one
        // "p" string; a later entry with the same key overwrites an earlier one.
        for (i <- 0L until RuneStorage40.shift;
             k = c.method_71425("k" + i, 0L);
             v = c.method_71424("v" + i, 0);
             p = c.method_71428("p" + v, emptyRuneKey.toString)
        ) {
          // unparsable identifiers are skipped
          Option(Identifier.method_12829(p)).foreach { r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        }
      case _ => ()
  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune, without the empty rune
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Group numbers run from 0 with no gaps, in the palette's iteration order.
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)

      c.method_71469("40" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      // The "h" and "d" arrays stay in the same order as v, so index j in each describes one
      // position.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // Positions missing from a table give fastutil's default return value, 0 unless it has been
      // changed.
      val (p1, p2) = (v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(x => x.asInstanceOf[Int]))
      i += 1
    }
  }

  override given ComponentKey[Concrete] = RuneStorage40.key
}

private[mica] object RuneStorage40 {
  val shift: RuneShift.RuneShift = RuneShift(40)

  /**
   * The component is registered under the identifier "mica:runes40".
   */
  given key: ComponentKey[RuneStorage40] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes40"), classOf[RuneStorage40])
}
