/*
 * Stores a world-attached mapping from long keys to runes, plus four parallel long-to-int maps, as
 * a registered component. readData may clear all five maps, then loads entries only when the
 * stored "c" value equals the companion's shift. writeData groups keys by rune into a palette and
 * writes each rune's identifier, its split keys and their heap values.
 */
package org.quaroro.eu.pool.mica

import Defs.{*, given}
import RuneShift.RuneShift
import AAA_Macros.{*, given}

import net.minecraft.util.Identifier

import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.storage.{ReadView, WriteView}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage724(
  override val world: World,

  override val contents: Long2ObjectMap[Rune] =
    Duck.mkMap(),
  override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends
  AbstractRuneStorage:
  // Absent keys looked up through the fastutil get return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage724

  override def readData(c: ReadView): Unit =
    // "m" defaults to true, so a view without that flag clears every map before loading.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Only data stored with this storage's shift is accepted.
    (c.method_71425("c", -1.toLong): @unchecked) match { case RuneStorage724.shift =>
      // For slot i, "v"+i selects which "p" entry holds that slot's identifier string.
      Range.Long(0, RuneStorage724.shift, 1).map: i =>
        val k = c.method_71425("k" + i, 0.toLong)
        val v = c.method_71424("v" + i, 0)
        val p = c.method_71428("p" + v, emptyRuneKey.toString)
        (i, k, v, p)
      .foreach: (i, k, v, p) =>
        // An identifier that fails to parse is skipped, leaving that key unchanged.
        Option(Identifier.tryParse(p)).foreach: r =>
          contents.update(k, Rune.byHavingRegistry.method_63535(r))
      case _ => ()
    }

  override def writeData(c: WriteView): Unit =
    // Inverting contents gives rune to keys; EmptyRune is removed, so empty slots are not written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    palette.foreach: (k, v) =>
      val ns = Rune.registryFor(Rune.byHavingRegistry).method_10221(k)
      c.method_71469("" + RuneStorage724.shift + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)

      // unpackLong splits each key into two parts stored as arrays "h"+i and "d"+i.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // Heap values are taken in the same key order, so index j of every x array matches key j.
      val (p1, p2) = v.map: p =>
        ((heap0(p), heap1(p)), (heap2(p), heap3(p)))
      .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  final override lazy given ComponentKey[Concrete] =
    RuneStorage724.key

private[mica] object RuneStorage724:
  val shift: RuneShift = 724

  given key: ComponentKey[RuneStorage724] =
    ComponentRegistry.getOrCreate(
      Identifier.of("mica", "runes" + RuneStorage724.shift),
      classOf[RuneStorage724],
    )
