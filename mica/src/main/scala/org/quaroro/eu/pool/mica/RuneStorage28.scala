/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int tables indexed by the same
 * keys, and saves and loads them as a component. Writing groups keys by rune into a palette: each
 * entry stores the rune's identifier, its keys split into two int arrays, and the four table
 * values for those keys. Reading can first clear all five maps, and only loads when the stored tag
 * equals shift. The component key comes from the companion object.
 */
package org.quaroro.eu.pool.mica

import AAA_Macros.{*, given}, Defs.*, RuneShift.RuneShift
import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView

import net.minecraft.util.Identifier
import net.minecraft.world.World

private[mica] case class RuneStorage28
(val world: World,
 val contents:   Long2ObjectMap[Rune]   = Duck.mkMap(),
 val heap0:      Long2IntMap            = new Long2IntOpenHashMap(),
 val heap1:      Long2IntMap            = new Long2IntOpenHashMap(),
 val heap2:      Long2IntMap            = new Long2IntOpenHashMap(),
 val heap3:      Long2IntMap            = new Long2IntOpenHashMap(),
)
extends AbstractRuneStorage:
  import AbstractRuneStorage.*
  final override given ComponentKey[Concrete] = RuneStorage28.key
  override type Concrete = RuneStorage28
  // Lookups of missing keys return EmptyRune, and writeData removes EmptyRune from its palette, so
  // that rune is never saved.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    if c.method_71433("m", true) then // flag "m" (default true) drops the current data first
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    c.method_71425("c", -1L) match
      case RuneStorage28.shift =>
        // only data stored with shift 28 is accepted; any other value is ignored
        for
          // Shift 28 also serves as the entry count, so indices 0 to 27 are read.
          i <- 0L until RuneStorage28.shift
          k =  c.method_71425("k" + i, 0L)
          v =  c.method_71424("v" + i, 0)
          p =  c.method_71428("p" + v, emptyRuneKey.toString)
        do
          val t = Identifier.method_12829(p)
          // A null identifier is skipped by Option, so that key keeps its previous rune, or
          // EmptyRune if the map was cleared.
          Option(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
      case _ => ()
  end readData

  override def writeData(c: WriteView): Unit =
    // Example: keys 1 and 5 holding rune A give a palette entry A -> [1, 5], and each entry is
    // written under its own index i.
    val palette = contents.groupMap (_._2) (_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = byHavingRegistry[Rune].registryFor.method_10221(k)
      c.method_71469("28" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // Each key is split by unpackLong into two parts, which are stored as parallel arrays under
      // h and d.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // The table values are collected in the same key order as h and d, so position j in every
      // array belongs to the same key.
      val (p1, p2) = v.map(e => (heap0(e), heap1(e)) -> (heap2(e), heap3(e))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are stored as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1

private[mica] object RuneStorage28:
  val shift: RuneShift = 28
  /**
   * getOrCreate returns the key registered under mica:runes28 for this class.
   */
  given key: ComponentKey[RuneStorage28] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes28"), classOf[RuneStorage28])
