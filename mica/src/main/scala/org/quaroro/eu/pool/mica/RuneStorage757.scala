/*
 * Persists a world component that maps long keys to runes, with four parallel int maps holding
 * extra values per key. readData may first clear every map, then refills contents only when the
 * stored count equals the shift value. writeData groups keys by rune into a palette and writes,
 * for each entry, the rune's identifier in two parts, the key halves from unpackLong and the four
 * heap values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import scala.language.implicitConversions

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.class_2960

private[mica] case class RuneStorage757(world: World,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap(),
                                        ) extends AbstractRuneStorage:

  // Absent keys read back as EmptyRune rather than null, so unset and empty slots look alike to
  // callers.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage757

  final override given ComponentKey[Concrete] = RuneStorage757.key

  override def readData(c: ReadView): Unit = {
    // The default is true, so data without this flag replaces all existing state.
    if (c.method_71433("m", true)) {
      contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    }
    val count = c.method_71425("c", -1L)
    count match
      // Any other count, including the -1 default, leaves the maps as they are after the optional
      // clear.
      case RuneStorage757.shift =>
        for (
          i <- 0L until RuneStorage757.shift;
          k = c.method_71425("k" + i, 0L);
          v = c.method_71424("v" + i, 0);
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        )
          // unparsable identifiers are skipped
          Option(class_2960.method_12829(p)).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
      case _ => ()
  }
  override def writeData(c: WriteView): Unit = {
    // For example, {1→A, 2→A, 3→B, 4→EmptyRune} becomes {A→[1,2], B→[3]}, so empty slots are never
    // written.
    val palette = (contents.groupMap(_._2)(_._1) - EmptyRune)
    // The palette index follows the palette's iteration order.
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("757" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

private[mica] object RuneStorage757:
  /**
   * This is also the exact count readData requires before it loads any entries.
   */
  val shift: RuneShift.RuneShift = 757
  given key: ComponentKey[RuneStorage757] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes757"), classOf[RuneStorage757])
