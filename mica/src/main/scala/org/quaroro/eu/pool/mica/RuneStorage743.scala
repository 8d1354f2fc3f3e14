/*
 * Keeps a per-world map from long keys to runes, plus four int maps indexed by the same keys, and
 * reads and writes it through a component key. readData can clear every map and then load up to
 * shift entries from indexed keys. writeData groups keys by rune into a palette and writes, for
 * each palette index, the rune's id parts, the unpacked keys and the four heap values as arrays.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.AAA_Macros.*
import org.quaroro.eu.pool.mica.Duck.mkMap
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import net.minecraft.util.Identifier
import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import collection.convert.ImplicitConversions.`map AsScala`

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

private[mica] case class RuneStorage743(
  world:     World,
  contents:  Long2ObjectMap[Rune] = mkMap(),
  heap0:     Long2IntMap          = new Long2IntOpenHashMap,
  heap1:     Long2IntMap          = new Long2IntOpenHashMap,
  heap2:     Long2IntMap          = new Long2IntOpenHashMap,
  heap3:     Long2IntMap          = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
  // Lookups of absent keys yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage743

  override final given ComponentKey[Concrete] = RuneStorage743.key

  override def readData(c: ReadView): Unit =
    if c.method_71433("m", true) then
      contents.clear()

      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Entries load only when the stored count "c" equals shift; any other count leaves
    // contents untouched.
    c.method_71425("c", -1) match
      // The qualified name makes this a constant pattern that matches only 743, not a fresh
      // binding that would catch every count.
      case RuneStorage743.shift => (0L until RuneStorage743.shift)
        .map: i =>
          val k = c.method_71425(s"k$i", 0)
          val v = c.method_71424(s"v$i", 0)
          // The id is looked up by the value read under v$i, and falls back to the text of
          // emptyRuneKey.
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        .foreach: t =>
          val (i, k, v, p) = t
          val r = Identifier.method_12829(p)
          // Option skips any entry for which method_12829 returned null.
          Option(r).foreach: r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune to keys, e.g. {1→A, 2→A, 3→B} gives {A→[1,2], B→[3]}, and drops
    // entries holding EmptyRune.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // running palette index, shared by all keys written for one rune
    var i = 0
    palette.foreach:
      case (k, v) =>
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
        // The key is shift followed by the index, so index 0 writes "7430" and index 12 writes
        // "74312".
        c.method_71469("" + RuneStorage743.shift + i, ns.method_12836())
        c.method_71469(s"p$i", ns.method_12832())

        val (h, l) = v.map(unpackLong).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)

        // Heap values are read in the same order as v, so position n in every x array and in h and
        // d describes the same key.
        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1

  }

private[mica] object RuneStorage743:
  val shift: RuneShift = 743

  given key: ComponentKey[RuneStorage743] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes743"), classOf[RuneStorage743])
