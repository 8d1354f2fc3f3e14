/*
 * Keeps a world's runes in a map keyed by longs, alongside four long-to-int maps, and moves them
 * to and from saved view data. Loading clears all maps unless flag "m" is stored false, and loads
 * entries only when the stored count equals the shift constant. Saving groups keys by rune, skips
 * EmptyRune, and writes each rune's identifier, split keys and four heap values under an indexed
 * name.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil
import fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import Defs.given

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage709(world: World,
																				contents: Long2ObjectMap[Rune] = Duck.mkMap(),
																				heap0: Long2IntMap = new Long2IntOpenHashMap(),
																				heap1: Long2IntMap = new Long2IntOpenHashMap(),
																				heap2: Long2IntMap = new Long2IntOpenHashMap(),
																				heap3: Long2IntMap = new Long2IntOpenHashMap(),
																			 ) extends AbstractRuneStorage:
  // Lookups of absent keys yield EmptyRune, which writeData then drops from the saved palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage709
  
  override def readData(c: ReadView): Unit =
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear(); heap1.clear()
      heap2.clear(); heap3.clear()
    val count = c.method_71425("c", -1)
    count match
      // Any other count, including the default -1 when "c" is absent, loads nothing.
      case RuneStorage709.shift =>
        val cs =
          for i <- 0L until RuneStorage709.shift yield
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString())
            (i, k, v, p)
        for (i, k, v, p) <- cs do
          val t = class_2960.method_12829(p)
          // Strings that don't parse as an identifier give null and are skipped, leaving that key
          // unset.
          Option(t).foreach: r =>
            contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to keys, so each rune gets one index i and all keys sharing it
    // are saved together.
    val palette = (contents.groupMap(_._2)(_._1) - EmptyRune)
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("709" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // The four heap arrays follow the same key order as the key halves, so position n of every
      // array describes the same key.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  override final given ComponentKey[Concrete] = RuneStorage709.key
	
object RuneStorage709:
	import RuneShift.RuneShift
	val shift: RuneShift = RuneShift(709)
	
	given key: ComponentKey[RuneStorage709] =
		ComponentRegistry.getOrCreate(
			class_2960.method_60655("mica", "runes709"),
			classOf[RuneStorage709])
