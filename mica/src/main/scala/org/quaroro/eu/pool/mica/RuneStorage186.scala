/*
 * Holds a rune per long key for one world, plus four long-to-int maps read alongside it, and saves
 * and loads them as a component. readData can reset all five maps, then fills contents from
 * indexed fields only when field "c" equals shift. writeData groups contents by rune and writes,
 * per rune, its id in two parts, its unpacked keys and the four heap values for each key.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.{class_11368, class_11372, class_1937, class_2960}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage186(world: class_1937,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = Long2IntOpenHashMap())
  extends AbstractRuneStorage :
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage186
  final override given ComponentKey[Concrete] = RuneStorage186.key
  import RuneStorage186.shift

  override def readData(c: class_11368): Unit =
    // the "m" flag asks for a full reset before reading
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    c.method_71425("c", -1) match
      // Any other count, including the default -1, loads nothing.
      case `shift` =>
        for
          (_, k, _, p) <- (0L until shift).map { i =>
            val k = c.method_71425(s"k$i", 0)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          }
          // Strings that fail to parse as an identifier are skipped rather than stored.
          r <- Option(class_2960.method_12829(p))
        do
          contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // one entry per distinct rune: its id, its unpacked positions and the four heap values
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      // With shift 186 and i = 0 the field name is "1860".
      c.method_71469(s"$shift$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Each key yields one value per heap, so all four arrays match the key list in length and
      // order.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

private[mica] object RuneStorage186:
  val shift: RuneShift.RuneShift = 186
  /**
   * Registered under the id mica:runes186.
   */
  given key: ComponentKey[RuneStorage186] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes186"), classOf[RuneStorage186])
