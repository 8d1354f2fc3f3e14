/*
 * A Cardinal Components component on a World that maps packed long positions to runes and keeps
 * four position-to-int maps alongside. readData can clear all five maps, then loads entries only
 * when the stored "c" marker equals shift. writeData groups positions by rune, skips EmptyRune,
 * and writes one numbered group of keys per rune: its id and the position and heap values as int
 * arrays.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage579(world: World,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage:
  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage579

  override given ComponentKey[Concrete] = RuneStorage579.key

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so a view without "m" clears every map before loading.
    if c.getBoolean("m", true) then
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()
    // Any other value, including the default -1, loads nothing.
    c.getLong("c", -1) match
      case RuneStorage579.shift =>
        (0L until RuneStorage579.shift).map { i =>
          val k = c.getLong("k" + i, 0L)
          val v = c.getInt("v" + i, 0)
          // The palette key is indexed by the stored v, not i; a missing one falls back to
          // emptyRuneKey.
          val p = c.getString("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }.foreach {
          case (_, k, _, p) =>
            // tryParse gives null on a malformed id, which Option skips.
            Option(Identifier.tryParse(p)).foreach: r =>
              contents(k) = byHavingRegistry[Rune].get(r)
        }
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by the rune stored at them
    val palette = contents.groupMap(t => t._2)(t => t._1) - EmptyRune
    var i = 0
    palette.foreach {
      case (k, v) =>
        val ns = registryFor[Rune].getId(k)
        c.putString("579" + i, ns.getNamespace)
        c.putString("p" + i, ns.getPath)
        // Each packed position is split into two ints, stored as parallel arrays.
        val (h, l) = v.map(unpackLong).unzip
        c.putIntArray("h" + i, h.toArray)
        c.putIntArray("d" + i, l.toArray)
        // Positions absent from a heap map read as fastutil's default return value, 0 unless
        // changed.
        val (x1, x2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x10, x11) = x1.unzip
        val (x20, x21) = x2.unzip
        c.putIntArray("x" + i + "0", x10.toArray.map(_.asInstanceOf[Int]))
        c.putIntArray("x" + i + "1", x11.toArray.map(_.asInstanceOf[Int]))
        c.putIntArray("x" + i + "2", x20.toArray.map(_.asInstanceOf[Int]))
        c.putIntArray("x" + i + "3", x21.toArray.map(_.asInstanceOf[Int]))
        i += 1
    }

private[mica] object RuneStorage579:
  /**
   * It serves both as the expected "c" marker and as the entry count read.
   */
  val shift: RuneShift = 579

  given key: ComponentKey[RuneStorage579] =
    ComponentRegistry.getOrCreate(Identifier.of("mica", "runes579"), classOf[RuneStorage579])
