/*
 * Stores runes per world, keyed by long, with four long-to-int side tables that share those keys,
 * and registers itself as a component under a key named from shift. readData can first clear every
 * map, then loads entries only when the stored "c" value matches shift. writeData groups keys by
 * rune and writes one set of arrays per group.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World

private[mica] case class RuneStorage658(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage658
  override def readData(c: ReadView): Unit = {
    // Absent "m" defaults to true, so a read replaces the existing maps; an explicit false loads
    // on top of them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    
    // The default -1L, or any other value that does not match shift, skips loading entirely.
    c.method_71425("c", -1L) match
      case RuneStorage658.shift => for {
        i <- 0L until RuneStorage658.shift.toLong
        k = c.method_71425("k" + i, 0)
        v = c.method_71424("v" + i, 0)
        p = c.method_71428("p" + v, emptyRuneKey.toString)
      } do {
        val t = Identifier.method_12829(p)
        // A null identifier is dropped by Option, so that index leaves contents unchanged.
        Option(t).foreach { r => contents.update(k, byHavingRegistry.method_63535(r)) }
      }
      case _ => ()
  }
  override def writeData(c: WriteView): Unit = {
    // Positions grouped by rune; empty runes are not written
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Groups are numbered 0, 1, 2… in palette iteration order, so three distinct runes use indices
    // 0 to 2.
    var i = 0
    palette.foreach((k, v) => {
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469(RuneStorage658.shift.toString + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Each heap is read at the same keys in the same order as h and d, so the arrays line up by
      // index; a key missing from a heap yields that map's default value.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      c.method_71473("x" + i + "0", x01.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x11.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x21.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x31.toArray.map(_.asInstanceOf[Int]))
      i += 1
    })
  }
  final override given ComponentKey[Concrete] = RuneStorage658.key

private[mica] object RuneStorage658:
  val shift: RuneShift.RuneShift = RuneShift(658)
  final given key: ComponentKey[RuneStorage658] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes" + shift), classOf[RuneStorage658])
