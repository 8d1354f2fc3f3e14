/*
 * Stores, per world, a map from long keys to runes plus four long-to-int tables, saved and
 * restored through a component key. readData clears all five maps when "m" is true or absent, then
 * restores runes only if "c" equals the shift constant. writeData writes one numbered entry group
 * per non-empty rune: its identifier parts, its keys split by unpackLong, and the four table
 * values for each key.
 */
package org.quaroro.eu.pool
package mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.world.World
import net.minecraft.`class_2960` as Identifier
import net.minecraft.storage.{ReadView, WriteView}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private[mica] object RuneStorage738:
  import RuneShift.RuneShift // Ahhh, naming collisions...

  /**
   * Also the count readData expects under "c", so a differing or absent count (read as -1)
   * restores no runes.
   */
  val shift: RuneShift = 738

  final given key: ComponentKey[RuneStorage738] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes738"), classOf[RuneStorage738])

private[mica] case class RuneStorage738(
    val world: World,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    val heap0: Long2IntMap = new Long2IntOpenHashMap,
    val heap1: Long2IntMap = new Long2IntOpenHashMap,
    val heap2: Long2IntMap = new Long2IntOpenHashMap,
    val heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage738
  // Absent keys then look up as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  final override given ComponentKey[Concrete] = RuneStorage738.key

  override def readData(c: ReadView): Unit =
    if c.method_71433("m", true) then {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    c.method_71425("c", -1) match
      case RuneStorage738.shift =>
        (0L until RuneStorage738.shift)
          .map { i =>
            val k = c.method_71425(s"k$i", 0)
            val v = c.method_71424(s"v$i", 0)
            // A missing "p" entry falls back to the empty rune's key text.
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          }
          .foreach { (i, k, v, p) =>
            val t = Identifier.method_12829(p)
            // Text that parses to no identifier is skipped, leaving that key unset.
            Option(t).foreach { r =>
              contents(k) = byHavingRegistry[Rune].method_63535(r)
            }
          }
      case _ => ()
  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune-to-keys, e.g. {1->A, 2->A, 3->EmptyRune} gives {A->[1,2]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"738$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Gathers each key's four table values, then unzips twice into per-table sequences in heap0
      // to heap3 order.
      val (x0, x1) =
        v
          .map(x => (heap0.apply(x), heap1.apply(x)) -> (heap2.apply(x), heap3.apply(x)))
          .unzip
      val (x00, x01) = x0.unzip
      val (x10, x11) = x1.unzip
      // missing entries come back as null and are written as 0
      c.method_71473(s"x${i}0", x00.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x01.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x10.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x11.toArray.map(_.asInstanceOf[Int]))
      // Numbers each rune's group in turn, so two runes use suffixes 0 and 1.
      i += 1
    }
