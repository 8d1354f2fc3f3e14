/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side maps, and moves them
 * through save views as a Cardinal Components component. Saving groups keys by rune into a palette
 * and writes each rune's identifier, its split keys and their side-map values. Loading reads back
 * only rune entries, and only when the stored "c" value equals the companion's shift.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_1937 as World
import net.minecraft.class_2960 as Identifier
import net.minecraft.class_11368 as ReadView
import net.minecraft.class_11372 as WriteView

private[mica] case class RuneStorage366(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Missing keys read as EmptyRune, which is also the value the palette drops when saving.
  contents.defaultReturnValue(EmptyRune)

  // =-= save & load =-=

  override type Concrete = RuneStorage366
  final override given ComponentKey[Concrete] = RuneStorage366.key

  override def readData(c: ReadView): Unit = {
    // With a default of true, the maps are cleared unless the view gives false for "m"; in that
    // case loaded entries are merged into the existing ones.
    if (c.method_71433("m", true)) {
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()
    }
    // Matched by equality against shift, so any other value, including the -1 default for an
    // absent entry, loads nothing.
    c.method_71425("c", -1L) match {
      case RuneStorage366.shift =>
        (0L until RuneStorage366.shift)
          .map { i =>
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            // Each rune name is looked up by the index v, so several keys can share one name;
            // absent names fall back to emptyRuneKey.
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p);
          }
          .foreach { (i, k, v, p) =>
            // Option skips the key when the parse yields null.
            Option(Identifier.method_12829(p)).foreach { r =>
              this.contents.update(k, byHavingRegistry.method_63535(r));
            }
          }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    val palette =
      // For example, {1->A, 2->A, 3->B, 4->EmptyRune} becomes {A->[1,2], B->[3]}; each index i
      // follows this map's iteration order.
      contents.groupMap(_._2)(_._1).-(EmptyRune)
    palette.zipWithIndex.foreach {
      case ((k, v), i) =>
        val ns = byHavingRegistry.registryFor.method_10221(k)
        c.method_71469(s"366$i", ns.method_12836)
        c.method_71469(s"p$i", ns.method_12832)
        val (h, l) =
          // unpackLong splits each key into two parts, stored as the parallel arrays "h" and "d"
          // in the same key order.
          v.map(unpackLong).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)
        // Side-map values are read per key in that same order; a key absent from a side map yields
        // that map's default return value.
        val (p1, p2) = v
          .map(u =>
            (heap0(u), heap1(u)) -> (heap2(u), heap3(u))
          )
          .unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
    }
  }
}

private[mica] object RuneStorage366 {
  val shift: RuneShift.RuneShift = RuneShift(366)

  /**
   * The class's given key resolves to this registration under "mica:runes366".
   */
  given key: ComponentKey[RuneStorage366] =
    ComponentRegistry.getOrCreate(
      Identifier.method_60655("mica", "runes366"),
      classOf[RuneStorage366],
    )
}
