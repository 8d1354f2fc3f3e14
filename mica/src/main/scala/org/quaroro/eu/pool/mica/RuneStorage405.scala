/*
 * Keeps a per-world map from long keys to Rune values, plus four long-to-int side maps, and moves
 * them through read and write views. Reading may first empty all five maps, then loads entries
 * only when the stored count equals the shift constant. Writing groups keys by rune, leaves out
 * EmptyRune, and writes each group's registry id, split key halves and side-map values under
 * fields numbered by group.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*
import scala.language.implicitConversions

private[mica] case class RuneStorage405(
                                         world: World,
                                         contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                         heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                         heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                         heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                         heap3: Long2IntMap = new Long2IntOpenHashMap(),
                                       ) extends AbstractRuneStorage {
  override type Concrete = RuneStorage405

  // Keys that are absent read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // The m flag, with true as its fallback, decides whether all five maps are emptied before
    // loading.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Only a stored count of 405 loads. Any other value, including the -1 default, falls
    // to the default case and reads nothing.
    c.method_71425("c", -1L) match {
      case RuneStorage405.shift =>

        for {
          (i, k, v, p) <- (for (i <- 0L until RuneStorage405.shift) yield {
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          })
          // A rune id that class_2960.method_12829 maps to null becomes None through Option, so
          // that index adds no entry.
          r <- Option(class_2960.method_12829(p))
        } {
          contents(k) = byHavingRegistry[Rune].method_63535(r)
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Grouping inverts the map; for example, keys 1 and 7 both holding rune A give A -> (1, 7).
    var palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0

    for ((k, vs) <- palette) {
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469(s"405$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      // unpackLong splits each key into two parts, written as the parallel arrays h and d in the
      // order of vs.
      val (h, l) = vs.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Each key's four side-map values are paired and then unzipped twice, giving four arrays
      // aligned with h and d.
      val (p1, p2) = vs.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      // i numbers the groups, so each group's fields get distinct names.
      i += 1
    }
  }

  override final lazy given ComponentKey[Concrete] = RuneStorage405.key

}

private[mica] object RuneStorage405 {
  val shift: RuneShift.RuneShift = 405

  /**
   * The key is fetched or created under the mica:runes405 id.
   */
  final lazy given key: ComponentKey[RuneStorage405] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes405"), classOf[RuneStorage405])

}
