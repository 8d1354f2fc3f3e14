/*
 * Keeps a per-world component that maps packed position longs to runes, alongside four integer
 * tables keyed by the same positions, and saves it through the component key registered in the
 * companion. Reading clears every map when flag "m" is set, which it is by default. It then loads
 * shift entries only when "c" equals shift, resolving each parsed identifier through the rune
 * registry. Writing groups positions by rune, skips the empty rune, and writes each rune's
 * namespace, path, split positions and four table arrays under a running index.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage413(
  val world: World,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap,
  val heap1: Long2IntMap = new Long2IntOpenHashMap,
  val heap2: Long2IntMap = new Long2IntOpenHashMap,
  val heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
  // lookups of absent positions yield the empty rune
  contents.defaultReturnValue(EmptyRune)

  override given ComponentKey[Concrete] = RuneStorage413.key

  override type Concrete = RuneStorage413

  import RuneStorage413.shift

  override def readData(c: ReadView): Unit =
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // A missing "c" reads as -1 and falls to the empty case, so nothing is loaded.
    val s = c.method_71425("c", -1L) match
        case `shift` =>
          def f(i: Long) =
            val k = c.method_71425(s"k${ i }", 0)
            val v = c.method_71424(s"v${ i }", 0)
            val p = c.method_71428(s"p${ v }", emptyRuneKey.toString)
            (i, k, v, p)
          for x <- 0L until shift.toLong
          yield f(x)
        case _ => IndexedSeq.empty
    // Identifiers that fail to parse come back null and are dropped, and a repeated k overwrites
    // the earlier entry.
    for (i, k, v, p) <- s do Option(class_2960.method_12829(p)).foreach(r => contents.update(k, byHavingRegistry[Rune].method_63535(r)))

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to positions, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune])
        .method_10221(k)
      c.method_71469("" + shift + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      {
        // Each packed position splits into two ints in one pass, so h, d and the x arrays line up
        // element by element.
        val (h, l) = v.map(unpackLong(_)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        val (p1, p2) = v
          .map(x ⇒ ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
          .unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      }
      i += 1
end RuneStorage413

private[mica] object RuneStorage413:
  val shift: RuneShift.RuneShift = RuneShift(413)

  given key: ComponentKey[RuneStorage413] = {
    ComponentRegistry `getOrCreate` (class_2960.method_60655("mica", "runes413"), classOf[RuneStorage413])
  }
end RuneStorage413
