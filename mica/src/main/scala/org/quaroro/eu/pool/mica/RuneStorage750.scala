/*
 * Restores and saves a rune component registered under the "runes750" key, holding a long-keyed
 * rune map and four long-to-int maps. readData may clear all five maps, then fills contents only
 * when the stored count is 750. writeData groups keys by rune, drops the empty rune, and writes
 * each rune's identifier and per-key arrays under an index suffix.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.registry.Registry
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import org.quaroro.eu.pool.mica.Duck.*
import org.quaroro.eu.pool.mica.RuneShift.*

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage750:
  val shift: RuneShift = 750

  given key: ComponentKey[RuneStorage750] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes750"),
    classOf[RuneStorage750],
  )
end RuneStorage750

/**
 * Store up to 750 runes.
 */
private[mica] case class RuneStorage750(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0:    Long2IntMap           = Long2IntOpenHashMap(),
  heap1:    Long2IntMap           = Long2IntOpenHashMap(),
  heap2:    Long2IntMap           = Long2IntOpenHashMap(),
  heap3:    Long2IntMap           = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage750
  // Lookups of absent keys yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override final given ComponentKey[Concrete] = RuneStorage750.key

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so a view without it clears every map; with it false, loaded
    // entries merge into the existing ones.
    if c.method_71433("m", true) then {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any other count, including the -1 default, leaves contents untouched.
    c.method_71425("c", -1) match
      case RuneStorage750.shift =>
        for
          i       <- 0L until RuneStorage750.shift
          k        = c.method_71425("k" + i, 0)
          v        = c.method_71424("v" + i, 0)
          p        = c.method_71428("p" + v, emptyRuneKey.toString())
          // Paths that parse to null are skipped rather than stored.
          r       <- Option(class_2960.method_12829(p))
        do contents(k) = summon[Registry[Rune]].method_63535(r)
      case _ => ()
    end match
  end readData

  override def writeData(c: WriteView): Unit =
    // Inverts contents, e.g. {1->A, 2->A, 3->B} gives {A->[1,2], B->[3]}.
    val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)
    var i = 0
    for
      (k, v) <- palette
    do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("750" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // unpackLong splits each key into two parts, written as parallel arrays.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map { k =>
        ((heap0(k), heap1(k)), (heap2(k), heap3(k)))
      }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing entries come back as null and are stored as 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    end for
  end writeData
end RuneStorage750
