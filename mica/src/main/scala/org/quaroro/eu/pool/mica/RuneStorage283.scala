/*
 * Holds runes keyed by packed long positions, alongside four integer maps keyed by the same
 * positions, and moves them through read and write views. Reading can first clear all five maps,
 * then restores entries only when the stored count equals the companion's shift constant, parsing
 * each identifier string and resolving it in a registry. Writing groups positions by rune into a
 * palette. For each palette index it stores the identifier's namespace and path, the unpacked
 * position halves and the four integer values per position.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.util.Identifier
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import org.ladysnake.cca.api.v3.component._

import it.unimi.dsi.fastutil.longs._

import scala.jdk.CollectionConverters._

private[mica] case class RuneStorage283(
  world: net.minecraft.world.World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage283

  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: net.minecraft.storage.ReadView): Unit = {
    // The flag defaults to true, so a view without it wipes existing state before loading.
    if ( c.method_71433("m", true) ) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Only a stored count of 283 is handled; any other value, including the -1 default, reads
    // nothing.
    c.method_71425("c", -1L) match {
      case RuneStorage283.shift =>
        for ( ((_, k, _, p)) <- (0L until RuneStorage283.shift).map(i => {
          val k = c.method_71425("k".concat(i.toString), 0L)
          val v = c.method_71424("v".concat(i.toString), 0)
          // The string is keyed by the value read for v, not by the loop index, and falls back to
          // the empty rune's key.
          val p = c.method_71428("p".concat(v.toString), emptyRuneKey.toString)
          (i, k, v, p)
        }) ) {
          val t = Identifier.method_12829(p)
          // A null parse result is skipped through Option, leaving that position unchanged.
          Option(t) foreach { t => contents.asScala.update(k, byHavingRegistry.method_63535(t)) }
        }
      case _ => ()
    }
  }

  override def writeData(c: net.minecraft.storage.WriteView): Unit = {
    // palette: each rune with the packed positions that hold it
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune

    // The accumulator is the palette index used as key suffix, so the second rune met writes h1
    // and d1.
    palette.foldLeft(0) { case (i, (k,v)) =>
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469("283".concat(i.toString), ns.method_12836())
      c.method_71469("p".concat(i.toString), ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h".concat(i.toString), h.toArray)
      c.method_71473("d".concat(i.toString), l.toArray)
      // Positions missing from a heap read as that map's default return value.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)),(heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x".concat(i.toString).concat("0"), x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x".concat(i.toString).concat("1"), x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x".concat(i.toString).concat("2"), x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x".concat(i.toString).concat("3"), x3.toArray.map(_.asInstanceOf[Int]))
      i + 1
    }
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage283.key
}
private[mica] object RuneStorage283 {
  val shift: RuneShift = 283
  final lazy given key: org.ladysnake.cca.api.v3.component.ComponentKey[RuneStorage283] = org.ladysnake.cca.api.v3.component.ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes283"), classOf[RuneStorage283])
}
