/*
 * Keeps a map from long keys to runes plus four long-to-int side maps, and saves and loads them as
 * a component on a world. Reading optionally clears every map, then loads entries only when the
 * stored "c" value equals the companion's shift. Writing groups the keys by rune into a palette
 * and writes one numbered group of arrays per rune. The companion supplies both the shift and the
 * component key.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*

private[mica]
case class RuneStorage136(
                                 val world: World,
                                 val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                 val heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                 val heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                 val heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                 val heap3: Long2IntMap = new Long2IntOpenHashMap(),
                               ) extends AbstractRuneStorage {
  {
    // Lookups of absent keys yield EmptyRune, the same value writeData drops from its palette.
    this.contents.defaultReturnValue(EmptyRune);
  }
  override type Concrete = RuneStorage136

  override def readData(c: ReadView): Unit = {
    // The maps are reset only when the "m" flag reads true; otherwise loaded entries overwrite
    // matching keys and all others stay.
    if (c.method_71433("m", true)) {
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()
    }
    // Only a stored 136 is handled; any other value, including the -1 used when absent, reads
    // nothing.
    c.method_71425("c", -1L) match {
      case RuneStorage136.shift =>
        // For each index, v chooses which "p" name is read, so several keys can share one name.
        val ks = for {
          i <- 0L until RuneStorage136.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString())
        } yield (i, k, v, p)
        for (i, k, v, p) <- ks do {
          // Entries whose key does not parse as an identifier are skipped.
          Option(class_2960.method_12829(p)).foreach(r => this.contents.update(k, byHavingRegistry[Rune].method_63535(r)))
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // For example, {1→A, 2→A, 3→EmptyRune} gives the palette {A→[1, 2]}, and key 3 is not written.
    val palette = this.contents.groupMap(_._2)(_._1) - EmptyRune;
    var i = 0
    // Palette numbers i follow the grouped map's iteration order.
    for (k, v) <- palette do {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("136" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Each key is split by unpackLong into two parts, kept in parallel arrays in the same order
      // as v.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Side-map values are looked up for the same keys in the same order, so position j in every
      // array of group i describes one key.
      val (p1, p2) = v.map(x => ((this.heap0(x), this.heap1(x)), (this.heap2(x), this.heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1
    }
  }

  override final given ComponentKey[Concrete] = RuneStorage136.key
}

private[mica]
object RuneStorage136 {
  val shift = RuneShift(136)
  final given key: ComponentKey[RuneStorage136] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes136"), classOf[RuneStorage136])
}
