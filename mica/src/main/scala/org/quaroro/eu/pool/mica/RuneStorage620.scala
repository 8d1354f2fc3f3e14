/*
 * Keeps a per-world map from long keys to Rune values, plus four long-to-int side maps, registered
 * as a component. readData can first empty all five maps, then reads a fixed count of entries and
 * fills contents from the Rune registry. writeData groups keys by Rune and writes, for each group,
 * the rune identifier, the split keys and the four side-map values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage620 {
  val shift: RuneShift = 620

  /**
   * Declared as a given, so any code needing a ComponentKey[RuneStorage620] picks up this key
   * implicitly.
   */
  final given key: ComponentKey[RuneStorage620] = ComponentRegistry.getOrCreate(
    Identifier.method_60655("mica", "runes620"),
    classOf[RuneStorage620]
  )
}

private[mica] case class RuneStorage620(
  world:    World,
  contents: Long2ObjectMap[Rune]   = Duck.mkMap(),
  heap0:    Long2IntMap            = Long2IntOpenHashMap(),
  heap1:    Long2IntMap            = Long2IntOpenHashMap(),
  heap2:    Long2IntMap            = Long2IntOpenHashMap(),
  heap3:    Long2IntMap            = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage620

  // Lookups of absent keys return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // When flag "m" is set, or absent since it defaults to true, all five maps are emptied before
    // loading.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Entries are read only when count "c" equals shift (620); any other value, including the
    // default -1, leaves contents unchanged.
    c.method_71425("c", -1: Long) match {
      case RuneStorage620.shift =>
        val cs = for (i <- 0L until RuneStorage620.shift) yield {
          val k = c.method_71425(s"k$i", 0)
          val v = c.method_71424(s"v$i", 0)
          val p = c.method_71428(s"p$v", emptyRuneKey.toString())
          (i, k, v, p)
        }

        for ((i, k, v, p) <- cs) {
          val t = Identifier.method_12829(p)
          // Identifiers that fail to parse give null and are skipped, leaving that key unchanged.
          Option(t).foreach { r =>
            contents.update(k, byHavingRegistry[Rune].method_63535(r))
          }
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune to keys, e.g. {1->A, 2->A, 3->B} gives {A->[1,2], B->[3]}; the
    // EmptyRune group is dropped.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    // per palette entry: rune id, unpacked positions and the four heap values
    palette.foreach { case (k, v) =>
      val ns: Identifier = registryFor[Rune].method_10221(k)
      c.method_71469(s"620$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // The four side-map arrays line up by position with the "h$i" and "d$i" key arrays.
      val (p1, p2) = v.map { x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }.unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      c.method_71473(s"x${i}0", x01.toArray.map(x => if (x eq null) 0 else x))
      c.method_71473(s"x${i}1", x11.toArray.map(x => if (x eq null) 0 else x))
      c.method_71473(s"x${i}2", x21.toArray.map(x => if (x eq null) 0 else x))
      c.method_71473(s"x${i}3", x31.toArray.map(x => if (x eq null) 0 else x))
      i += 1
    }
  }

  final override given ComponentKey[Concrete] = RuneStorage620.key
}
