/*
 * Holds a world, a map from long positions to runes and four long-to-int tables keyed by the same
 * positions, and loads and saves them through read and write views. Loading may clear everything
 * first, then fills only the rune map from twelve indexed entries. Saving writes one numbered
 * block for each distinct non-empty rune.
 */
package org.quaroro.eu.pool.mica

import Duck.mkMap
import RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2960 as Identifier
import net.minecraft.class_1937 as World
import net.minecraft.class_11368 as ReadView
import net.minecraft.class_11372 as WriteView

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage12 {
  val shift: RuneShift = 12
  /**
   * Lazy, so the key is fetched or created under the "mica"/"runes12" identifier on first use.
   */
  final lazy given key: ComponentKey[RuneStorage12] =
    ComponentRegistry.getOrCreate(
      Identifier.method_60655("mica", "runes12"),
      classOf[RuneStorage12]
    )
}

private[mica] case class RuneStorage12(
  val world:    World,
  val contents: Long2ObjectMap[Rune] = mkMap(),
  val heap0:    Long2IntMap          = Long2IntOpenHashMap(),
  val heap1:    Long2IntMap          = Long2IntOpenHashMap(),
  val heap2:    Long2IntMap          = Long2IntOpenHashMap(),
  val heap3:    Long2IntMap          = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Lookups of unset positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage12

  final override lazy given ComponentKey[Concrete] = RuneStorage12.key

  override def readData(c: ReadView): Unit = {
    // The "m" flag defaults to true, so a view without it replaces all state; false leaves
    // existing entries and writes the read ones over them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // only the 12-entry layout is understood
    for ((_, k, _, p) <- c.method_71425("c", -1) match {
      // A count other than 12, including the -1 default, falls to the last case and reads nothing.
      case RuneStorage12.shift =>
        (0L until RuneStorage12.shift).map { i =>
          val k = c.method_71425( "k" + i, 0)
          val v = c.method_71424( "v" + i, 0)
          // A missing string falls back to the empty rune's identifier.
          val p = c.method_71428( "p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }
      case _ => IndexedSeq.empty
    }) {
      // An unparsable string gives null, which Option drops, leaving that cell unchanged.
      Option(Identifier.method_12829(p)).foreach { r =>
        contents(k) = byHavingRegistry[Rune].method_63535(r)
      }
    }
  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune, without empty cells
    val palette  = contents.groupMap(_._2)(_._1) - EmptyRune

    // i numbers the blocks. For example, contents {5->A, 9->A, 7->EmptyRune} gives one block with
    // i=0, keyed "120", "p0", "h0", "d0" and "x00" to "x03", each array holding two values.
    var i = 0
    for ((k,v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469( "12" + i, ns.method_12836)
      c.method_71469(  "p" + i, ns.method_12832)
      val (h,l) = v.map(unpackLong).unzip
      c.method_71473( "h" + i, h.toArray)
      c.method_71473( "d" + i, l.toArray)
      // Every array follows v's order, so index j in each refers to the same position.
      val (p1, p2) = v.map(k =>
        ((heap0(k),heap1(k)),(heap2(k),heap3(k)))
      ).unzip
      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip
      c.method_71473( "x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473( "x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473( "x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473( "x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
}
