/*
 * Keeps a per-world map from long keys to Rune values, plus four long-to-int side tables, and
 * moves them through a ReadView and a WriteView. writeData groups the keys by rune and, for each
 * rune, writes its registry id, its keys split into two int arrays, and the four side-table values
 * for those keys. readData accepts only a count of 59 and stores up to 59 key–rune pairs. The
 * companion object supplies the component key that the class exposes as a given.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage59(world: net.minecraft.world.World,
                                       contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                       heap0: Long2IntMap = new Long2IntOpenHashMap,
                                       heap1: Long2IntMap = new Long2IntOpenHashMap,
                                       heap2: Long2IntMap = new Long2IntOpenHashMap,
                                       heap3: Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage {
 // Lookups of missing keys return EmptyRune rather than null, so writeData drops the EmptyRune
 // group instead of emitting empty positions.
 contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage59

  // region Serialization
  override def readData(c: ReadView): Unit = {
    // When the call on "m" yields true, all five maps are emptied, so the read replaces the old
    // state rather than merging into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Only a count of exactly 59 is handled; any other value, including the -1 default when "c" is
    // absent, reads nothing.
    c.method_71425("c", -1) match {
      case RuneStorage59.shift =>
        val cs = for (i <- 0L until RuneStorage59.shift) yield {
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          // The id string is looked up under "p" followed by v and falls back to the text of
          // emptyRuneKey.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }
        cs.foreach { case (i, k, v, p) =>
          val t = class_2960.method_12829(p)
          // A null parse result is skipped through Option, which leaves that key unchanged.
          Option(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // The rune becomes the key: {1→A, 2→A, 3→B} gives A→[1,2] and B→[3].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor[Rune].method_10221(k)
      // Each palette entry i gets its own numbered group of fields: the namespace, the path, the
      // two key halves and four heap columns.
      c.method_71469("59" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0.apply(x), heap1.apply(x)), (heap2.apply(x), heap3.apply(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // null entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
  // endregion

  override given ComponentKey[Concrete] = RuneStorage59.key
}

private[mica] object RuneStorage59 {
  val shift: RuneShift = RuneShift(59)

  /**
   * The key is fetched or created under the id mica:runes59.
   */
  given key: ComponentKey[RuneStorage59] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes59"), classOf[RuneStorage59])
}
