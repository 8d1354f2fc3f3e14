/*
 * Keeps, for one world, a map from packed long keys to runes plus four int maps keyed the same
 * way, and moves them to and from save views. Loading may first clear all five maps, then resolves
 * stored identifiers through the rune registry. Saving groups keys by rune into an indexed
 * palette. The companion registers the component key.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.quaroro.eu.pool.mica.Duck.mkMap
import org.quaroro.eu.pool.mica.RuneStorage707.{*, given}
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage707(world: World,
                        contents: Long2ObjectMap[Rune] = mkMap(),
                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                        heap3: Long2IntMap = new Long2IntOpenHashMap(),
                       ) extends AbstractRuneStorage {
  override type Concrete = RuneStorage707

  // Absent keys read as EmptyRune, so writeData can leave EmptyRune out of the palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // A missing or true "m" flag wipes all five maps before loading; false merges loaded entries
    // into what is already held.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // A missing "c" reads as -1, and any value other than shift reads nothing, so only data
    // tagged 707 loads.
    c.method_71425("c", -1) match {
      case `shift` =>
        (0L until shift).map(readEntry(c, _)).foreach { case (_, k, _, p) =>
          val t = net.minecraft.class_2960.method_12829(p)
          // The parse may give null for malformed text; Option skips that entry and leaves its key
          // unchanged.
          Option(t).foreach { r =>
            contents.update(k, byHavingRegistry[Rune].method_63535(r))
          }
        }
      case _ => ()
    }
  }

  private def readEntry(c: ReadView, i: Long): (Long, Long, Int, String) = {
    val k = c.method_71425("k" + i, 0)
    val v = c.method_71424("v" + i, 0)
    val p = c.method_71428("p" + v, emptyRuneKey.toString)
    (i, k, v, p)
  }

  override def writeData(c: WriteView): Unit = {
    val palette =
      contents.groupMap(_._2)(_._1)
        .-(EmptyRune)
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      // Store the palette entry's id, namespace and path separately
      c.method_71469(shift + "" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Split the packed keys into their two halves
      val (h, l) =
        v.map(unpackLong)
          .unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Store the heap values of each key
      val (p1, p2) = v.map(x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
        .unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      // The four heap arrays line up by position with the h and d arrays; nulls are written as 0.
      c.method_71473("x" + i + "0", x01.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "1", x11.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "2", x21.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "3", x31.toArray.map(x => if x == null then 0 else x))
      i += 1
    }
  }

  override final given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage707.key
}

private[mica] object RuneStorage707:
  val shift: RuneShift = 707
  /**
   * Registered under the id mica:runes707.
   */
  final given key: ComponentKey[RuneStorage707] =
    ComponentRegistry.getOrCreate(net.minecraft.class_2960.method_60655("mica", "runes707"),
      classOf[RuneStorage707])
