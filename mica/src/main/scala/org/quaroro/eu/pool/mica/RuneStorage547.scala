/*
 * Persists a world-attached map from long keys to Rune values, plus four long-to-int heap maps,
 * through a component whose key the companion object registers. readData clears every map when the
 * "m" call returns true, then fills contents only when the stored count "c" equals shift.
 * writeData groups keys by their non-empty Rune and writes each group under an index i: its
 * identifier parts, its keys split by unpackLong, and four heap values per key.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.*

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage547 (
  val world: World,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  val heap0: Long2IntMap = Long2IntOpenHashMap(),
  val heap1: Long2IntMap = Long2IntOpenHashMap(),
  val heap2: Long2IntMap = Long2IntOpenHashMap(),
  val heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage547
  // Keys not present read back as EmptyRune, which writeData drops from the palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView) = {
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    val count = c.method_71425("c", -1)
    (count: @unchecked) match {
      // Any count other than shift, including the -1 default, leaves contents as they are.
      case RuneStorage547.shift =>
        // A null identifier lookup becomes None through Option, so that entry is skipped.
        for (
          i <- 0L.until(RuneStorage547.shift);
          k = c.method_71425(s"k$i", 0);
          v = c.method_71424(s"v$i", 0);
          p = c.method_71428(s"p$v", emptyRuneKey.toString);
          r <- Option(Identifier.method_12829(p))
        )
          contents(k) = byHavingRegistry[Rune].method_63535(r)
      ;
      case _ => ()
    }
  }

  override def writeData(c: WriteView) = {
    // Each distinct Rune maps to every key holding it, e.g. {1→A, 2→A, 3→B} gives A→[1,2] and
    // B→[3].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"547$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map{x =>((heap0(x), heap1(x)), (heap2(x), heap3(x)))}.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries (null) are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      // i counts palette groups, so the indices run from 0 to the palette size minus one.
      i+=1
    }
  }
  final override lazy given given_ComponentKey_Concrete: ComponentKey[Concrete] =
    RuneStorage547.key
}

private[mica] object RuneStorage547 {
  import RuneShift.*
  val shift: RuneShift = 547
  final lazy given key: ComponentKey[RuneStorage547] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes547"), classOf[RuneStorage547])
}
