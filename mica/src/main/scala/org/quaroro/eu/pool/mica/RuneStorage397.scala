/*
 * Keeps a per-world component that maps long keys to Rune values, with four long-to-int side maps,
 * and moves them to and from the game's read and write views. writeData groups keys by rune into a
 * palette and stores, for each palette entry, its identifier, its split keys and their four side
 * values. readData may first clear all five maps, then loads entries only when the stored count
 * equals shift.
 */
package org.quaroro.eu.pool.mica

import Duck.*
import RuneShift.RuneShift

import net.minecraft.class_2960
import net.minecraft.world.World
import net.minecraft.registry.Registry
import net.minecraft.storage.{ReadView, WriteView}

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private[mica] case class RuneStorage397(
    val world: World,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Lookups of absent keys then return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage397
  override def readData(c: ReadView): Unit = {
    val shouldEraseData: Boolean = c.method_71433("m", true);
    // Flag "m" defaults to true, so a view without it wipes all five maps before loading.
    if (shouldEraseData) {
      contents.clear();
      heap0.clear();
      heap1.clear();
      heap2.clear();
      heap3.clear();
    }
    val count = c.method_71425("c", -1)
    count match
      // Any count other than shift (397), including the default -1, loads nothing.
      case RuneStorage397.shift => {
        val loaded = for i: Long <- (0L until RuneStorage397.shift) yield {
          val k: Long = c.method_71425("k" + i, 0L);
          val v: Int = c.method_71424("v" + i, 0);
          // The path is looked up by the value v, not by the loop index i.
          val p: String = c.method_71428("p" + v, emptyRuneKey.toString());
          (i, k, v, p)
        }
        for ((i, k, v, p) <- loaded) {
          val t = class_2960.method_12829(p);
          // A string that does not parse leaves key k untouched.
          Option(t).foreach(r => {
            contents(k) = summon[Registry[Rune]].method_63535(r);
          })
        }
      }
      case _ => ()
  }
  override def writeData(c: WriteView): Unit = {
    // For example, {1→A, 2→A, 5→B} gives A→[1,2] and B→[5]; keys holding EmptyRune are dropped.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i: Int = 0
    for ((k, v) <- palette) {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("397" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832)

      // Each key is split by unpackLong into the two halves stored under "h" and "d".
      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      val (p1, p2) = v.map(x => {
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing entries come back as null and are stored as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
      i += 1
    }
  }
  final override given ComponentKey[Concrete] = RuneStorage397.key
}
private[mica] object RuneStorage397 {
  /**
   * Serves as both the required count and the number of entries read.
   */
  val shift: RuneShift = 397
  final given key: ComponentKey[RuneStorage397] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes397"),
    classOf[RuneStorage397]
  )
}
