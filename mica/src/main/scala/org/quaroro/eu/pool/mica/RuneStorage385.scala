/*
 * Keeps a map from packed long positions to runes for one world, plus four int maps keyed by the
 * same positions, and saves and loads them as a component. readData can empty every map, then
 * loads entries only when the stored count equals shift, turning each stored identifier string
 * into a registry rune. writeData groups positions by rune and writes, per rune, its identifier
 * parts, the split positions and the four int values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.given

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_2960
import net.minecraft.registry.Registry
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

import RuneShift.RuneShift

private[mica] case class RuneStorage385(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage385

  final override given ComponentKey[Concrete] = RuneStorage385.key

  import RuneStorage385.shift

  override def readData(c: ReadView): Unit = {
    // With the flag true (its default), all five maps are emptied first, so loaded entries replace
    // the old state instead of merging into it.
    if (c.method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }

    // stored entry count must match this storage's shift
    val sz = c.method_71425("c", -1L)
    // A missing count reads as -1 and falls to the no-op case, as does any count other than 385.
    sz match {
      case `shift` =>
        val data = (0L until shift).map(i => {
          val k = c.method_71425(s"k${i}", 0L)
          val v = c.method_71424(s"v${i}", 0)
          // The identifier key is built from the value v, not the index i.
          val p = c.method_71428(s"p${v}", emptyRuneKey.toString)
          (i, k, v, p)
        })

        data.foreach((i, k, v, p) => {
          val t = class_2960.method_12829(p)
          // A null parse result is skipped, so that position is not stored.
          Option(t).foreach(r => {
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          })
        })
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // rune -> all packed positions holding it
    val palette = contents
      .groupMap(_._2)(_._1)
      - EmptyRune

    var i = 0
    palette.foreach((k, v) => {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      // For the first rune, the namespace key is "3850".
      c.method_71469(s"${shift}${i}", ns.method_12836)
      c.method_71469(s"p${i}", ns.method_12832)

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)

      // Positions missing from a heap map give fastutil's default return value, 0 unless changed.
      val (p1, p2) = v.map(x => {
        ((heap0(x), heap1(x)),
         (heap2(x), heap3(x)))
      }).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // Each of the four arrays follows the order of v, so index j in every array belongs to the
      // same position.
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1
    })
  }
}

private[mica] object RuneStorage385 {
  val shift: RuneShift = 385
  given key: ComponentKey[RuneStorage385] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes385"), classOf[RuneStorage385])
}
