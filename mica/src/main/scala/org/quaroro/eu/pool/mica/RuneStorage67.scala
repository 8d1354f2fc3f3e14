/*
 * Keeps a per-world map from packed long positions to runes, plus four parallel int maps, and
 * stores them through read and write views. Writing groups positions by rune and writes, for each
 * rune, its identifier parts, the split position halves and the four heap values. Reading clears
 * the state when the "m" entry allows it, and loads 67 key and identifier pairs only when the "c"
 * entry equals the shift.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage67(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Lookups of absent positions return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage67

  override def readData(c: ReadView): Unit =
    // The "m" entry defaults to true, so the state is cleared unless it is written as false.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    c.method_71425("c", -1) match
    case RuneStorage67.shift =>
      val data = for i <- 0L until RuneStorage67.shift yield
        val k = c.method_71425(s"k$i", 0)
        val v = c.method_71424(s"v$i", 0)
        val p = c.method_71428(s"p$v", emptyRuneKey.toString)
        (i, k, v, p)
      for (_, k, _, p) <- data do
        // unparsable identifiers are skipped
        Option(Identifier.method_12829(p)).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
    // Any other "c" value, including the -1 default when the entry is absent, leaves contents
    // unchanged.
    case _ => ()

  override def writeData(c: WriteView): Unit =
    // rune -> packed positions holding it
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Index i numbers palette entries in iteration order, and every key written for one rune
    // shares it.
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"67$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Heap values are looked up per position, so a position missing from a heap map gets that
      // map's default return value.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  override given ComponentKey[Concrete] = RuneStorage67.key

private[mica] object RuneStorage67:
  import RuneShift.given
  /**
   * readData accepts only data whose "c" entry matches this value.
   */
  val shift: RuneShift.RuneShift = 67
  given key: ComponentKey[RuneStorage67] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes67"), classOf[RuneStorage67])
