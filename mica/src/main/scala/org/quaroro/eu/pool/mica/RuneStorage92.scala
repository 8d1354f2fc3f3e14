/*
 * Stores, per world, a map from long keys to Rune values alongside four long-to-int maps,
 * registered as the component "mica:runes92". readData can clear all five maps first, then, only
 * when the value under "c" matches the shift constant, loads entries by turning identifier strings
 * into Runes through a registry. writeData inverts the contents into one group of keys per
 * distinct Rune and writes each group's identifier, split keys and side-map values under keys
 * suffixed by a running index.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica]
case class RuneStorage92(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
  ) extends AbstractRuneStorage:
  // Lookups of absent keys return EmptyRune instead of null, and writeData drops EmptyRune groups,
  // so such entries are never written.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage92
  override final given ComponentKey[Concrete] = RuneStorage92.key

  override def readData(c: ReadView): Unit =
    // With a default of true the maps are cleared before loading; a stored false lets loaded
    // entries merge into the existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    c.method_71425("c", -1) match
      case RuneStorage92.shift =>
        for
          i <- 0L until RuneStorage92.shift
          k =  c.method_71425(s"k$i", 0)
          v =  c.method_71424(s"v$i", 0)
          p =  c.method_71428(s"p$v", emptyRuneKey.toString)
          // Option drops a null parse result, so that entry is skipped instead of storing null.
          r <- Option(net.minecraft.class_2960.method_12829(p))
        do contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()
    end match

  override def writeData(c: WriteView): Unit =
    // Groups keys by Rune, e.g. {1->A, 2->A, 3->B} becomes A->[1,2], B->[3].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i       = 0

    palette.foreach: (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"92$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Built from the same v order as h and d, so index j in all six arrays refers to the same
      // key.
      val (p1, p2) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x))

      // Each distinct Rune takes the next suffix, keeping its keys apart from the other groups.
      i = i + 1
  end writeData
end RuneStorage92

private[mica]
object RuneStorage92:
  val shift: RuneShift = RuneShift(92)

  final given key: ComponentKey[RuneStorage92] =
    ComponentRegistry.getOrCreate(net.minecraft.class_2960.method_60655("mica", "runes92"), classOf[RuneStorage92])
