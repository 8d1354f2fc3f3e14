/*
 * Keeps a world's map from long keys to runes plus four long-to-int side tables, exposed as a
 * component under "mica:runes224". readData may clear all five maps, then loads entries only when
 * the stored count equals shift. writeData groups keys by rune, drops EmptyRune, and writes one
 * numbered block per distinct rune: its identifier split into namespace and path, its keys as two
 * arrays, and the side-table values for those keys.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import net.minecraft.class_2960
import net.minecraft.storage.*
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage224(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Absent keys read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage224

  override final given ComponentKey[Concrete] = RuneStorage224.key

  override def readData(c: ReadView): Unit =
    // Clearing is on unless the view stores false under "m", so by default a load replaces
    // existing data instead of merging into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    val count = c.method_71425("c", -1)
    count match
      // Any other count, including the -1 default when "c" is absent, leaves the maps as they are
      // after the optional clear.
      case RuneStorage224.shift =>
        for
          i <- 0L until RuneStorage224.shift

          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        do
          // When method_12829 yields null, Option skips that slot instead of failing the load.
          val t = class_2960.method_12829(p)
          Option(t).foreach { r =>
            contents(k) = summon[HasRegistry[Rune]].method_63535(r)
          }
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Example: keys 1 and 5 holding rune A and key 2 holding EmptyRune give Map(A -> [1, 5]), so
    // key 2 is not written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("224" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      val (h, l) = v
        .map(unpackLong)
        .unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Side-table values follow the same key order, so index j of each x array matches index j of
      // h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // a null entry unboxes to 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }

private[mica] object RuneStorage224:
  val shift: RuneShift.RuneShift = 224

  given key: ComponentKey[RuneStorage224] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes224"),
    classOf[RuneStorage224]
  )
