package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions._
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import RuneShift.RuneShift

/**
 * Rune storage using format 206.
 * @param contents A map of *block* positions to runes.
 * @param heap0 the first values
 * @param heap1 the second values
 * @param heap2 the third values
 * @param heap3 the fourth values.
 */
private[mica] case class RuneStorage206
(world: World,
 contents: Long2ObjectMap[Rune] = Duck.mkMap(),
 heap0: Long2IntMap = new Long2IntOpenHashMap(),
 heap1: Long2IntMap = new Long2IntOpenHashMap(),
 heap2: Long2IntMap = new Long2IntOpenHashMap(),
 heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage206

  final override given ComponentKey[Concrete] = RuneStorage206.key

  // Lookups of positions with no stored rune return EmptyRune instead of null, so callers never
  // see null here.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // Only when "m" reads true are the maps cleared; otherwise the entries read below are merged
    // over the current contents.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // only format 206 is accepted; anything else is ignored
    c.method_71425("c", -1L) match
      // Exactly 206 indexed entries, 0 to 205, are read.
      case RuneStorage206.shift =>
        (for
          i <- 0L until RuneStorage206.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        yield (i, k, v, p)).foreach:
          case (i, k, v, p) =>
            // An id that yields null is skipped, leaving that position unchanged.
            Option(class_2960.method_12829(p)).foreach: r =>
              contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // group positions by rune, one palette entry per rune
    val palette  = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for
      (k,v) <- palette
    do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"206$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // Every array written for palette entry i shares one order, so index j in h, d and x0 to x3
      // describes the same position.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = (v.map: x =>
        ((heap0.apply(x), heap1.apply(x)), (heap2.apply(x), heap3.apply(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    end for


private[mica] object RuneStorage206:
  val shift: RuneShift = 206

  final given key: ComponentKey[RuneStorage206] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes206"), classOf[RuneStorage206])
