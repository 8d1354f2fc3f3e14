/*
 * Keeps a map from packed long positions to runes, plus four per-position int maps, and saves and
 * loads them as a component through Minecraft's read and write views. Saving groups positions by
 * rune and writes, for each rune index, its identifier parts, the split positions and the four int
 * values in matching arrays. Loading may first clear everything, then rebuilds rune entries from
 * indexed k, v and p keys. The companion supplies the shift value checked on load and the
 * component key.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

/**
 * rune storage for the [[RuneShift]] of 515
 */
private[mica] case class RuneStorage515(world: World,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap())
  extends AbstractRuneStorage {
  // Missing positions read as EmptyRune, so an absent entry and an empty one look the same.
  contents defaultReturnValue EmptyRune

  override type Concrete = RuneStorage515

  final override given ComponentKey[Concrete] = RuneStorage515.key

  override def readData(c: ReadView): Unit = {
    // With the default of true, loading replaces all state; a stored false keeps existing entries
    // and lays the loaded ones over them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Only a count of 515 is handled; any other value, including the -1 default, falls
    // to the default case and reads nothing.
    c.method_71425("c", -1) match {
      case RuneStorage515.shift =>
        (0L until RuneStorage515.shift).map(i => {
          val k = c.method_71425(s"k$i", 0)
          val v = c.method_71424(s"v$i", 0)
          // The identifier key is chosen by the stored v, not by i: an entry with v = 3 reads p3.
          // Identifiers that parse to null are skipped through Option.
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        }).foreach {case (i, k, v, p) => Option(Identifier.method_12829(p))
          .foreach(r => contents.update(k, byHavingRegistry[Rune].method_63535(r)))}
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune, without empty runes
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Each rune group gets its own index suffix, so the second group writes 5151, p1, h1, d1 and
    // x10 to x13.
    var i = 0
    palette.foreach {case (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"515$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Built from the same v as h and d, so index j in every array describes the same position.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
}

private[mica] object RuneStorage515 {
  val shift = RuneShift(515)
  given key: ComponentKey[RuneStorage515] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes515"),
      classOf[RuneStorage515])
}
