/*
 * Keeps runes per packed long position in contents, plus four long-to-int maps, as a world
 * component registered under "runes37". readData can clear every map, then fills contents only
 * when the stored "c" value equals shift. writeData groups positions by rune and writes each group
 * under its own index, with the matching heap values stored in parallel arrays.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.storage._
import net.minecraft.world._
import net.minecraft.util.Identifier
import org.ladysnake.cca.api.v3.component._

import RuneShift._

import scala.collection.convert.ImplicitConversions._

import it.unimi.dsi.fastutil.longs._

private[mica] case class RuneStorage37(
  val world: World,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  val heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage:

  override type Concrete = RuneStorage37

  // Absent positions then read back as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // When this is false, loaded entries are merged into the existing maps.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // only a stored count of 37 entries is accepted
    c.method_71425("c", -1) match
      case RuneStorage37.shift =>
        for
          i <- 0L until RuneStorage37.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
          // Option drops a null result, so that index is skipped instead of failing.
          r <- Option(Identifier.method_12829(p))
        do
          // update overwrites any rune already stored at k.
          contents.update(k, summon[HasRegistry[Rune]].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Each group's keys carry i, so the map's iteration order fixes the group numbering.
    var i = 0
    palette.foreach((k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"37$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map(x =>
        ((heap0(x), heap1(x)) ,(heap2(x), heap3(x)))
      ).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    )

  override final lazy given ComponentKey[Concrete] = RuneStorage37.key

private[mica] object RuneStorage37:
  /**
   * The same value is both the count readData requires and its loop bound.
   */
  val shift: RuneShift = 37

  final lazy given key: ComponentKey[RuneStorage37] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes37"), classOf[RuneStorage37])
