/*
 * Holds a per-world map from packed long positions to runes, plus four position-to-int side maps,
 * as a component registered under one key. readData rebuilds the rune map from indexed entries.
 * writeData groups positions by rune and stores each group's positions and side-map values as
 * parallel arrays.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift
import Duck.*

import net.minecraft.class_2960
import net.minecraft.world.*
import net.minecraft.registry.Registry

import net.minecraft.storage.{ReadView, WriteView}
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.*
import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage610 {
  /**
   * Serves as the expected value of "c" and as the number of indexed entries readData reads.
   */
  val shift:RuneShift = 610
  given key: ComponentKey[RuneStorage610] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes610"), classOf[RuneStorage610])
}
private[mica] case class RuneStorage610(val world:World,
  contents:Long2ObjectMap[Rune] = mkMap(),
  heap0:Long2IntMap = new Long2IntOpenHashMap(),
  heap1:Long2IntMap = new Long2IntOpenHashMap(),
  heap2:Long2IntMap = new Long2IntOpenHashMap(),
  heap3:Long2IntMap = new Long2IntOpenHashMap()
  ) extends AbstractRuneStorage {
  // Lookups of unknown positions return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage610
  override given ComponentKey[Concrete] = RuneStorage610.key

  override def readData(c:ReadView):Unit = {
    // The flag defaults to true, so all maps are cleared unless "m" is stored as false, which
    // merges into existing entries.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    }
    (c.method_71425("c", -1): @annotation.switch) match {
        case RuneStorage610.shift =>
          for {
            i <- 0L until RuneStorage610.shift
            k = c.method_71425("k"+i, 0L)
            v = c.method_71424("v"+i, 0)
            p = c.method_71428("p"+v, emptyRuneKey.toString)
            // An id that does not parse gives None and the entry is skipped.
            r <- Option(class_2960.method_12829(p))
          } contents.update(k, summon[Registry[Rune]].method_63535(r))
        case _ => ()
      }
  }
  override def writeData(c:WriteView):Unit = {
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("610"+i, ns.method_12836())
      c.method_71469("p"+i, ns.method_12832())
      // Each position is split into two ints and stored as the parallel arrays "h" and "d".
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h"+i, h.toArray)
      c.method_71473("d"+i, l.toArray)
      // A position missing from a side map reads as that map's default return value.
      val (p1, p2) = v.map{x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))}.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x"+i+"0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
}
