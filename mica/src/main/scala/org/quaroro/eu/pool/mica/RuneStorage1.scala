/*
 * Stores runes by long position for one world as a registered component, with four int side tables
 * keyed by the same positions. readData can wipe all five maps, then decodes entries whose rune
 * names are parsed and looked up in a registry. writeData groups positions by rune and writes, per
 * rune, its namespace, path, split positions and the four side-table values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.mutable
import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.class_2960

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import RuneShift.RuneShift

private[mica] case class RuneStorage1(
    world: class_1937,
    contents: Long2ObjectMap[Rune] =
      Duck.mkMap[Rune](),
    heap0: Long2IntMap=new Long2IntOpenHashMap(),
    heap1: Long2IntMap=new Long2IntOpenHashMap(),
    heap2: Long2IntMap=new Long2IntOpenHashMap(),
    heap3: Long2IntMap=new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

  override type Concrete = RuneStorage1

  // Unset positions read as EmptyRune, so an empty rune and an absent one look the same.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so data without it replaces the current state instead of merging
    // into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // A missing count yields -1, which matches no case, so nothing is decoded.
    val size = c.method_71425("c", -1)

    // only a stored count of 1 is understood; anything else reads nothing
    val decodedArr = size match
      case RuneStorage1.shift =>
        for
          i <- 0L until size
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          // The name is looked up by v, not i: entries with v = 0 both read "p0".
          p = c.method_71428("p" + v, emptyRuneKey.toString())
        yield (i, k, v, p)
      case _ => IndexedSeq.empty

    for
      (_, k, _, p) <- decodedArr
    do
      val t = class_2960.method_12829(p)
      // Option turns a null parse result into nothing, so an unparsable name leaves the key unset.
      Option(t).foreach: t =>
        contents(k) = byHavingRegistry.method_63535(t)

  override def writeData(c: class_11372): Unit =
    // positions grouped by rune; EmptyRune is the map's default and is not written
    val palette
      : Map[Rune,
            mutable.Iterable[
              java.lang.Long]] = contents.groupMap(_._2)(_._1) - EmptyRune

    // Gives each rune group its own key suffix: the first group writes "10", "p0", "h0" and so on.
    var i = 0

    for
      (k, v) <- palette
    do
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469("1" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      // Both arrays follow v's order, so index j in "h" and "d" describes the same position.
      val (h, l) = (v map unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      val (p1, p2) = (v map {
        x => ((heap0(x), heap1(x)),
              (heap2(x), heap3(x)))
        }).unzip
      val (x0, x1) = p1.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))

      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1

  final override given ComponentKey[Concrete] = RuneStorage1.key

private[mica] object RuneStorage1:

  /**
   * This is the only count readData decodes.
   */
  val shift : RuneShift = 1

  final given key: ComponentKey[RuneStorage1] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes1"),
      classOf[RuneStorage1])
