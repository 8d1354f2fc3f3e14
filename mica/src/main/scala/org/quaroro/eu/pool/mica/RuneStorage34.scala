/*
 * Keeps a component that maps position keys to runes, plus four int tables keyed by the same
 * positions, and moves them to and from saved views. Loading runs only when the stored "c" value
 * equals the companion's shift, reading that many entries. Saving groups positions by rune and
 * writes each group's id and per-position arrays under one numeric suffix.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.util.Identifier
import net.minecraft.world.World

import RuneShift.*

import collection.convert.ImplicitConversions.`map AsScala`
import net.minecraft.storage.WriteView
import net.minecraft.storage.ReadView

private[mica] case class RuneStorage34
( val world: World
, val contents: Long2ObjectMap[Rune]         = Duck.mkMap()
, val heap0:    Long2IntMap                  = new Long2IntOpenHashMap
, val heap1:    Long2IntMap                  = new Long2IntOpenHashMap
, val heap2:    Long2IntMap                  = new Long2IntOpenHashMap
, val heap3:    Long2IntMap                  = new Long2IntOpenHashMap
)
extends AbstractRuneStorage:

  // Lookups of absent keys yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage34

  final override given ComponentKey[Concrete] = RuneStorage34.key

  override def readData(c: ReadView): Unit =
    // When the "m" flag is absent it counts as true, so all five maps are emptied before loading.
    if c.method_71433("m", true) then 
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // A missing "c" reads as -1, so nothing is loaded unless the stored value equals 34.
    c.method_71425("c", -1L) match
      case RuneStorage34.shift => 
        for
          i <- 0L until RuneStorage34.shift
          k =   c.method_71425("k" + i, 0L)
          v =   c.method_71424("v" + i, 0)
          // The path key is chosen by the entry's stored v, not by i.
          p =   c.method_71428("p" + v, emptyRuneKey.toString)
        do
          // Option drops a null parse result, so an unreadable id adds no entry.
          Option(Identifier.method_12829(p))
            .foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, empty runes left out
    val palette =
      contents
      .groupMap(_._2)(_._1)
      -  EmptyRune

    // Each rune group gets the next suffix in palette iteration order.
    var i = 0
    for
      (k, v) <- palette
    do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("34" + i, ns.method_12836())
      c.method_71469("p"  + i, ns.method_12832())

      // unzip keeps order, so for a group of 3 positions, index j of the h, d and x arrays all
      // describe the same position.
      val (h, l) = v.map(unpackLong).unzip 
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      val (p1, p2) = v.map(x => 
          (
            ( heap0(x)
            , heap1(x)
            )
          , ( heap2(x)
            , heap3(x)
            )
          )
        ).unzip
      val ( ps0, ps1 ) = p1.unzip
      val ( ps2, ps3 ) = p2.unzip

      // missing entries are written as 0
      c.method_71473("x" + i + '0', ps0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + '1', ps1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + '2', ps2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + '3', ps3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1

private[mica] object RuneStorage34:

  /**
   * Used both as the expected "c" value and as the entry count read.
   */
  val shift: RuneShift = 34

  given key: ComponentKey[RuneStorage34] =
    ComponentRegistry.getOrCreate(
      Identifier.method_60655("mica", "runes34"), classOf[RuneStorage34]
    )
