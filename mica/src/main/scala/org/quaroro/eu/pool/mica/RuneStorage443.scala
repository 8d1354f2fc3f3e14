/*
 * A per-world store mapping long keys to Rune values, plus four long-to-int side tables, that
 * writes itself into and reads itself from save data. writeData groups keys by rune, writes each
 * rune's id and its keys' unpacked parts and side-table values under keys suffixed with a palette
 * index. readData clears the maps first unless the "m" flag is false. It then reads entries only
 * when the stored count "c" equals shift.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.world.World
import RuneShift.RuneShift

import net.minecraft.class_2960

import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import org.ladysnake.cca.api.v3.component.ComponentKey

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private[mica] case class RuneStorage443(
  world: World, 
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
  ) extends AbstractRuneStorage:
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage443

  override given ComponentKey[Concrete] = RuneStorage443.key

  override def readData(c: ReadView): Unit = 
    if c.method_71433("m",true) then 
      contents.clear();heap0.clear();heap1.clear();heap2.clear();heap3.clear()

    // Any other stored count is ignored
    c.method_71425("c", -1L) match
      case RuneStorage443.shift => 
        for
          // Reads exactly shift slots; each slot's "v" value selects the palette string "p" + v.
          i <- 0L until RuneStorage443.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        do
          // Identifiers that fail to parse (null result) are skipped, leaving that key unchanged.
          Option(class_2960.method_12829(p)).foreach(r => contents.update(k, byHavingRegistry[Rune].method_63535(r)))
      case _ => ()
      
      
  override def writeData(c: WriteView): Unit = 
    // Inverts contents into rune → keys, e.g. {1→A, 2→A, 3→B} gives {A→[1,2], B→[3]}. Keys mapped
    // to EmptyRune are not written.
    val palette = contents.groupMap(_(1))(_(0)) - EmptyRune
    var i = 0
    for (k,v) <- palette do
      val ns = byHavingRegistry[Rune].registryFor.method_10221(k)
      c.method_71469(RuneStorage443.shift + "" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h,l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Keys absent from a side table yield that map's default return value.
      val (p1,p2) = v.map( v => ((heap0(v), heap1(v)),(heap2(v), heap3(v))) ).unzip
      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip
      c.method_71473("x"+ i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+ i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+ i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+ i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      // One index per palette entry, so all keys written in one pass share a suffix.
      i += 1

private[mica] object RuneStorage443:
  val shift = 443: RuneShift
  /**
   * Registered under the identifier "mica:runes443".
   */
  given key: ComponentKey[RuneStorage443] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica","runes443"),classOf[RuneStorage443])

end RuneStorage443
