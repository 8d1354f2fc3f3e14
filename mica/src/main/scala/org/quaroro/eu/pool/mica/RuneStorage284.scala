/*
 * Keeps, per world, a map from packed long positions to runes and four position-to-int maps, and
 * moves them to and from saved views. readData may first clear all five maps, then fills contents
 * only when the stored "c" value equals the companion's shift. writeData groups positions by rune
 * and writes, per rune index, the rune id parts, the split positions and the four heap values in
 * matching order.
 */
package org.quaroro.eu.pool
package mica

import RuneShift.*
import Duck.*

import scala.language.unsafeNulls
import scala.collection.convert.ImplicitConversions.*
import net.minecraft.world.*
import it.unimi.dsi.fastutil.longs.*
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import org.ladysnake.cca.api.v3.component.ComponentKey

private[mica] case class RuneStorage284
    ( world    : World
    , contents : Long2ObjectMap[Rune] = mkMap()
    , heap0    : Long2IntMap = Long2IntOpenHashMap()
    , heap1    : Long2IntMap = Long2IntOpenHashMap()
    , heap2    : Long2IntMap = Long2IntOpenHashMap()
    , heap3    : Long2IntMap = Long2IntOpenHashMap() )
  extends AbstractRuneStorage:
  override type Concrete = RuneStorage284
  // Lookups of absent positions give EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  final override given ComponentKey[Concrete] = RuneStorage284.key

  override def readData(c: ReadView) =
    // The "m" flag defaults to true, so a view without it clears all five maps before loading.
    if c.method_71433("m", true)
    then
      contents.clear()
      heap0   .clear()
      heap1   .clear()
      heap2   .clear()
      heap3   .clear()
    end if

    // Any other value, including the -1 default, loads nothing.
    c.method_71425("c", -1L) match
      case RuneStorage284.shift =>
        (0L until RuneStorage284.shift).map: i =>
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          // The id key is chosen by the read int v, not by i; if it is absent, the empty rune key
          // is used.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        .foreach: t =>
          val (_, k, _, p) = t
          // Option drops a null parse result, so an unparsable id stores nothing.
          Option(Identifier.method_12829(p))
            .foreach: r =>
              contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()
  end readData

  override def writeData(c: WriteView) =
    // rune -> positions holding it
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"284$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // Every array for one rune is built from the same v in order, so index j in h, d and x
      // refers to one position.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) =
        v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  end writeData

private[mica] object RuneStorage284:
  val shift: RuneShift = 284

  final given key: ComponentKey[RuneStorage284] =
    org.ladysnake.cca.api.v3.component.ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes284"), classOf[RuneStorage284])
end RuneStorage284
