/*
 * Keeps a rune for each long position, with missing positions reading as EmptyRune, plus four int
 * maps keyed by the same positions, and registers itself as a component under the companion's key.
 * readData may first clear all five maps, then fills contents only when the stored "c" value
 * equals shift. writeData groups positions by rune and writes one indexed set of keys per rune.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import org.quaroro.eu.pool.mica.Rune.{*, given}

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntOpenHashMap, Long2IntMap}
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960

private[mica] case class RuneStorage98(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // positions without a stored rune read as EmptyRune
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage98

  /**
   * Existing data is kept only when "m" is stored as false; if "c" is absent, its -1 default never
   * equals 98, so nothing more is read.
   */
  override def readData(c: class_11368): Unit =
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    c.method_71425("c", -1) match
      case RuneStorage98.shift =>
        for
          // Exactly 98 slots are read, and each slot looks up its id under "p" plus its v value,
          // falling back to the empty rune's key.
          i <- 0L until RuneStorage98.shift
          k  = c.method_71425(s"k$i", 0)
          v  = c.method_71424(s"v$i", 0)
          p  = c.method_71428(s"p$v", emptyRuneKey.toString())
        do
          val t = class_2960 method_12829 p
          // ids that fail to parse are skipped
          Option(t).foreach(r => contents.update(k, byHavingRegistry[Rune] method_63535 r))
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Removing EmptyRune leaves only stored runes in the palette, so empty contents write nothing.
    val palette: Map[Rune, scala.collection.mutable.Iterable[java.lang.Long]] = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) do
      val ns: class_2960 = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"${"98"}$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Heap values follow the same position order as h and d, so index j of each x array belongs
      // to the jth position.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  override final given ComponentKey[Concrete] = RuneStorage98.key

private[mica] object RuneStorage98:
  given key: ComponentKey[RuneStorage98] =
    ComponentRegistry getOrCreate (class_2960 method_60655 ("mica", "runes98"), classOf[RuneStorage98])
  import RuneShift.RuneShift
  val shift: RuneShift = 98
