/*
 * A Cardinal Components component that maps packed long keys to runes and keeps four long-to-int
 * side maps for the same keys, saving and loading them through the game's read and write views.
 * Loading clears all five maps unless the flag says otherwise, then fills the rune map only when
 * the stored count matches the shift. Saving groups keys by rune and writes each group under its
 * own index.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift._
import org.quaroro.eu.pool.mica.Duck._

import it.unimi.dsi.fastutil.longs._
import net.minecraft.world._

import net.minecraft._
import net.minecraft.storage._

import org.ladysnake.cca.api.v3.component._

import scala.collection.convert.ImplicitConversions._

private[mica] object RuneStorage57:
  import RuneShift.RuneShift

  val shift:RuneShift = RuneShift(57)

  /**
   * Lazy, so the component key is registered on first use rather than when the object loads.
   */
  lazy given key:ComponentKey[RuneStorage57] = ComponentRegistry
    .getOrCreate(
      class_2960.method_60655("mica", "runes57").nn,
      classOf[RuneStorage57])
      .nn

private[mica] case class RuneStorage57(
  world:World,
  contents:Long2ObjectMap[Rune] = mkMap[Rune](),
  heap0:Long2IntMap = Long2IntOpenHashMap(),
  heap1:Long2IntMap = Long2IntOpenHashMap(),
  heap2:Long2IntMap = Long2IntOpenHashMap(),
  heap3:Long2IntMap = Long2IntOpenHashMap(),
  ) extends AbstractRuneStorage:

  // Lookups of absent keys yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage57
  /** Override this in all subclasses as `Concrete = THIS` */
  override given ComponentKey[Concrete] = RuneStorage57.key

  override def readData(c:ReadView):Unit =
    // The flag defaults to true, so data saved without it still clears the maps.
    if (c method_71433("m", true)) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
      // TODO: fire removal callbacks on `contents`
    c.method_71425("c", -1L) match
      // Matching the stable value compares for equality, so the default -1 or any other count
      // skips loading.
      case RuneStorage57.shift =>
        for
          (i, k, v, p) <- for i <- 0L until RuneStorage57.shift yield
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          // A null parse result becomes None and drops that entry.
          r <- Option(class_2960.method_12829(p))
        do contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c:WriteView):Unit =
    // rune -> keys of the positions holding it
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k).nn
      c.method_71469(s"57$i", ns.method_12836().nn)
      c.method_71469(s"p$i", ns.method_12832().nn)
      // Each key is split into two halves, saved as parallel arrays.
      val (h, l) = v.map(_.unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map{ x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

end RuneStorage57
