/*
 * Keeps, per world, a map from long keys to Rune values (absent keys give EmptyRune) plus four
 * long-to-int maps, and exposes it as a component through the companion's key. readData clears
 * every map when flag "m" (default true) holds, then loads entries only if "c" equals shift.
 * writeData groups keys by their rune and writes one numbered set of fields per group.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*
import scala.language.implicitConversions

import net.minecraft.registry.MutableRegistry
import net.minecraft.util.Identifier
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.storage.{ReadView, WriteView}

private[mica] case class RuneStorage421(
  val world: World,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap,
  val heap1: Long2IntMap = new Long2IntOpenHashMap,
  val heap2: Long2IntMap = new Long2IntOpenHashMap,
  val heap3: Long2IntMap = new Long2IntOpenHashMap,
  ) extends AbstractRuneStorage {
  import AbstractRuneStorage.*
  import RuneStorage421.*
  import Duck.*

  override type Concrete = RuneStorage421

  // Lookups of absent keys yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  final override given ComponentKey[Concrete] = RuneStorage421.key

  override def readData(c: ReadView): Unit = {
    if (c.method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }
    // Any other stored value, including the default -1, loads no entries.
    c.method_71425("c", -1L) match {
      case RuneStorage421.shift =>
        // With shift at 421, i runs from 0 to 420, reading "k0" through "k420" and "v0" through
        // "v420".
        val entries = for (i <- 0L until RuneStorage421.shift)
          yield {
            val k = c.method_71425(s"k${i}", 0L)
            val v = c.method_71424(s"v${i}", 0)
            // The string field is picked by the int v just read, not by i.
            val p = c.method_71428(s"p${v}", emptyRuneKey.toString)
            (i, k, v, p)
          }
          entries.foreach { case (i, k, v, p) =>
            // A null parse result becomes None, so that entry is not stored.
            Option(Identifier.method_12829(p)).foreach { r => contents(k) = summon[MutableRegistry[Rune]].method_63535(r) }
          }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    val palette: Map[Rune, scala.collection.mutable.Iterable[java.lang.Long]] =
      // Subtracting EmptyRune drops the group of keys that map to it, so those keys write no
      // fields.
      contents.groupMap(_._2)(_._1) - EmptyRune
    // Groups are numbered in the order palette iterates them.
    var i = 0;
    palette.foreach { case (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      // Group index i is appended to each field name: for i = 2 the fields are "4212", "p2", "h2",
      // "d2" and "x20" to "x23".
      c.method_71469(s"421${i}", ns.method_12836)
      c.method_71469(s"p${i}", ns.method_12832)
      // Each key is split by unpackLong into two parts, which are written as two arrays in the
      // same key order.
      val (h, l) = v.map(_.unpackLong).unzip
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)
      // Each key gives one value from each of the four heap maps, in the same order as h and l.
      val (x0, x1) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      {
        val (x00, x01) = x0.unzip
        c.method_71473(s"x${i}0", x00.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", x01.toArray.map(_.asInstanceOf[Int]))
      }
      {
        val (x10, x11) = x1.unzip
        c.method_71473(s"x${i}2", x10.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", x11.toArray.map(_.asInstanceOf[Int]))
      }
      i += 1
    }
  }
}

private[mica] object RuneStorage421 {
  val shift: RuneShift = 421;
  given key: ComponentKey[RuneStorage421] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes421"), classOf[RuneStorage421])
}
