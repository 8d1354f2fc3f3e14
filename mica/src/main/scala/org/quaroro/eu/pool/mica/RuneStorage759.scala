/*
 * Stores a rune for each long position in a World, plus four integer side maps keyed by the same
 * positions. readData may first clear all five maps, then loads contents only when the stored "c"
 * value matches the companion's shift, resolving each stored id through the rune registry.
 * writeData groups positions by rune, leaves out EmptyRune, and writes per-rune arrays of split
 * positions and their four side values. The companion object supplies the component key.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.class_2960
import scala.collection.convert.ImplicitConversions.*
import scala.collection.mutable

private[mica] case class RuneStorage759(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Looking up a position that has no entry gives EmptyRune, the same value that writeData filters
  // out.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage759
  override def readData(c: ReadView): Unit =
    // When "m" gives true (the default), all five maps are emptied first; otherwise loaded entries
    // are merged into what is already present.
    if (c.method_71433("m", true)) {
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()
    }
    c.method_71425("c", -1L) match {
      // Any other "c" value, including the -1 default, skips loading entirely.
      case RuneStorage759.shift =>
        for (
          (_, k, _, p) <- {
            for i <- 0L until RuneStorage759.shift yield {
              val k = c.method_71425("k" + i, 0L)
              val v = c.method_71424("v" + i, 0)
              (
                i,
                k,
                v,
                c.method_71428("p" + v, emptyRuneKey.toString)
              )
            }
          }
        ) {
          val t = class_2960.method_12829(p)
          // An id that parses to null is skipped, so that position keeps its earlier value.
          Option(t).foreach { r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        }
      case _ => ()
    }
    ()
  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, empty runes left out
    val palette: Map[Rune, mutable.Iterable[java.lang.Long]] = contents.groupMap(_._2)(_._1) - EmptyRune
    // Each rune gets its own suffix; with two runes the keys run "p0", "h0", "x00" to "x03", then
    // "p1", "h1", "x10" to "x13".
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("759" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // The side values are read in the same order as the positions, so index n of every array
      // describes the same position.
      val (p1, p2) = v.map { x =>
        ((this.heap0(x), this.heap1(x)), (this.heap2(x), this.heap3(x)))
      }.unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip

      c.method_71473("x" + i + "0", x01.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x11.toArray.map(_.asInstanceOf[Int]))

      c.method_71473("x" + i + "2", x21.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x31.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }

  final override given ComponentKey[Concrete] = RuneStorage759.key

private[mica] object RuneStorage759:
  val shift: RuneShift.RuneShift = RuneShift(759)
  final given key: ComponentKey[RuneStorage759] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes759"), classOf[RuneStorage759])
