/*
 * Keeps a per-world map from packed long positions to runes, plus four int maps keyed by the same
 * positions, and moves them to and from a key-value save store. Loading can first wipe every map,
 * then fills runes only when the stored count equals the companion's shift. Saving groups
 * positions by rune and writes each group's id, unpacked positions and heap values under keys that
 * share one index suffix.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_11368
import net.minecraft.class_11372

import scala.util.chaining.given
import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import net.minecraft.class_1937 as World
import net.minecraft.class_2960 as Identifier
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

private[mica] case class RuneStorage766(
  world: World,
  contents: Long2ObjectMap[Rune] =
    Duck.mkMap(),
  heap0: Long2IntMap =
    new Long2IntOpenHashMap(),
  heap1: Long2IntMap =
    new Long2IntOpenHashMap(),
  heap2: Long2IntMap =
    new Long2IntOpenHashMap(),
  heap3: Long2IntMap =
    new Long2IntOpenHashMap()
) extends AbstractRuneStorage:

  // Lookups of absent positions return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  
  override type Concrete = RuneStorage766

  final override given ComponentKey[Concrete] = RuneStorage766.key

  override  def readData(c: class_11368): Unit =
    // The "m" flag defaults to true, so a store without it replaces existing state rather than
    // merging into it.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    // Any "c" other than shift (766), including the -1 default when "c" is absent, loads no runes.
    c.method_71425("c", -1L) match
      case RuneStorage766.shift =>
        for
          i <- 0L until RuneStorage766.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0);
          // The id key is indexed by the read value v, not by i, so several entries can share one
          // id; a missing id falls back to emptyRuneKey.
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          // Option drops an entry whose id method_12829 returns as null.
          t ← Option(Identifier.method_12829(p))
        do
          contents(k) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()

  // One entry per distinct rune: its id, its unpacked positions and the four heap values of each position
  override  def writeData(c: class_11372): Unit =
    // Inverts contents into rune to positions, e.g. {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}, and
    // empty-rune positions are removed.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach{
      case (k, v) =>
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
        c.method_71469("766" + i, ns.method_12836)
        c.method_71469("p" + i, ns.method_12832)
        v.map(unpackLong).unzip match
          case h ⇒
            c.method_71473("h" + i, h._1.toArray)
            c.method_71473("d" + i, h._2.toArray)
        v.map{ x ⇒
          (
            (
              heap0.apply(x),
              heap1.apply(x)
            ), (
              heap2.apply(x),
              heap3.apply(x)
            )
          )
        }.unzip match
          case h ⇒
            h._1.unzip match
              case h ⇒
                // Null heap values are written as 0.
                c.method_71473("x" + i + "0", h._1.toArray.map(x => if x == null then 0 else x))
                c.method_71473("x" + i + "1", h._2.toArray.map(x => if x == null then 0 else x))
            h._2.unzip match
              case h ⇒
                c.method_71473("x" + i + "2", h._1.toArray.map(x => if x == null then 0 else x))
                c.method_71473("x" + i + "3", h._2.toArray.map(x => if x == null then 0 else x))
        // i advances once per rune, so every key written for one rune shares the same suffix.
        i += 1
    }

private[mica] object RuneStorage766:
  val shift: RuneShift = 766
  /**
   * The component is registered under the id mica:runes766, and the existing key is reused if it
   * was already created.
   */
  final given key: ComponentKey[RuneStorage766] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes766"), classOf[RuneStorage766])
