/*
 * Holds a map from long keys to runes plus four long-to-int side maps, and serializes them.
 * readData may first clear all five maps, then loads only when the "c" value equals the
 * companion's shift, resolving each entry's identifier through the rune registry. writeData groups
 * keys by rune, skips EmptyRune, and writes each rune's identifier parts, unpacked key halves and
 * side-map values under an index. The companion supplies the shift and the component key.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.storage.{ReadView, WriteView}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage236(
  world: net.minecraft.world.World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap())
extends AbstractRuneStorage:
 
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage236

  override def readData(c: ReadView): Unit = {
    // Clearing first makes the loaded data replace the current contents rather than merge with
    // them.
    if c.method_71433("m", true) then {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // only data tagged with this storage's shift is accepted
    c.method_71425("c", -1) match {
      // Matches by equality with the shift, so the default -1 or any other value loads nothing.
      case RuneStorage236.shift =>
        for {
          i <- 0L until RuneStorage236.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
          // Unparsable identifiers give null, which the Option drops, skipping that entry.
          r <- Option(net.minecraft.class_2960.method_12829(p))
        } do {
          contents(k) = summon[net.minecraft.class_2385[Rune]].method_63535(r)
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // For example, keys 5 and 9 both holding rune A give A -> [5, 9].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"236$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, d) = v.map(x => unpackLong(x)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", d.toArray)
      
      // Keys missing from a side map read as that map's default return value, 0 unless changed.
      val (p0, p1) = v
        .map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
        .unzip
      val (x0, x1) = p0.unzip
      val (x2, x3) = p1.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      // Every palette entry gets its own index suffix.
      i += 1
    }

  }

  override given ComponentKey[Concrete] = RuneStorage236.key

private[mica] object RuneStorage236:
  val shift: RuneShift.RuneShift = 236
  given key: ComponentKey[RuneStorage236] = ComponentRegistry.getOrCreate(net.minecraft.class_2960.method_60655("mica", "runes236"), classOf[RuneStorage236])
